/*
 * Turns fetch callbacks into local broadcasts about a route request. When no target was given,
 * both callbacks do nothing. Otherwise each casts the target to the route service's broadcast
 * listener and sends an intent through its broadcaster carrying an event code, the hint, and the
 * listener's hazmat flag and route type. The request event uses code 1 and the response event code
 * 2. Only the response carries the announce flag, which is read from the listener's shared array
 * and then cleared there.
 */
package app.teltavex;

import app.billing.UrlFetcher;
import app.util.IntentFactory;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

public class RouteEventBroadcaster implements UrlFetcher.FetchListener {
    public final RouteRepository.RouteListener target;
    
    
    public RouteEventBroadcaster(final RouteRepository repository, final RouteRepository.RouteListener target) {
        this.target = target;
    }
    
    
    @Override
    public void onRequest(final int hint, final String subrequest) {
        if(target != null) {
            // The cast means any non-null target must be a RouteBroadcastListener, or a
            // ClassCastException is thrown.
            final RouteJobIntentService.RouteBroadcastListener listener = (RouteJobIntentService.RouteBroadcastListener) target;
            listener.broadcaster.sendBroadcast(IntentFactory.newIntent("com.albetia.smartbusroute4.services.broadcast.route_intent_service",
                    "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_event", 1,
                    "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hint", hint)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hazmat",
                            listener.hazmat)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_type",
                            listener.routeType));
        }
    }

    @Override
    public void onResponse(final int hint, final String subrequest) {
        if(target != null) {
            final RouteJobIntentService.RouteBroadcastListener listener = (RouteJobIntentService.RouteBroadcastListener) target;
            // The intent carries the flag's value from before it is cleared, so the first response
            // after the flag is set sends true and later responses send false until it is set
            // again.
            listener.broadcaster.sendBroadcast(IntentFactory.newIntent("com.albetia.smartbusroute4.services.broadcast.route_intent_service",
                    "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_event", 2,
                    "com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hint", hint)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_type",
                            listener.routeType)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_hazmat",
                            listener.hazmat)
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_announce",
                            listener.announce[0]));
            // announce only once
            listener.announce[0] = false;
        }
    }
}
