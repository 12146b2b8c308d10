/*
 * Shows a place's photos one at a time, with previous and next buttons. The photo metadata and the
 * place come from the fragment arguments. onCreateView builds a bitmap cache with one slot per
 * photo, restores the index and the cache from saved state when they still fit, and displays the
 * current photo. showPhoto draws from the cache when the slot is filled; otherwise it fetches the
 * image through the Places client and stores the result by index. onClick moves currentIndex and
 * keeps the buttons' enabled states in step with it, and onSaveInstanceState saves the index and
 * the cache so a recreated fragment need not fetch again.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;

import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesPhotoFragment extends Fragment implements View.OnClickListener {

    public ImageView photoView;
    public ProgressBar progressBar;
    public TextView attributionView;
    public Button prevButton;
    public TextView indexView;
    public Button nextButton;

    /**
     * The metadata list from the arguments. Its size sets photoCount and the length of the cache.
     */
    public List<PhotoMetadata> photos;
    public TeltaVex place;

    /**
     * A cache that runs parallel to photos: slot i holds photo i's bitmap, or null until that
     * photo has been fetched.
     */
    public List<Bitmap> bitmaps;

    public RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(0.7f);

    /**
     * The zero-based position of the photo on screen; the user sees it as currentIndex + 1.
     */
    public int currentIndex = 0;
    /**
     * This stays 0 when no metadata was passed, which disables both buttons.
     */
    public int photoCount = 0;

    public PlacesPhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_placesphoto, container, false);
        Bundle arguments = getArguments();
        if (null != arguments) {
            photos = arguments.getParcelableArrayList("com.albetia.smartbusroute4.PlacesPhotoActivity.extra.photoMetadatas");
            place = arguments.getParcelable("com.albetia.smartbusroute4.PlacesPhotoActivity.extra.teltaVex");
        }
        photoView = view.findViewById(R.id.fragment_places_photo_image);
        progressBar = view.findViewById(R.id.fragment_places_photo_progress);
        attributionView = view.findViewById(R.id.fragment_places_photo_attribution);
        prevButton = view.findViewById(R.id.fragment_places_photo_prev);
        indexView = view.findViewById(R.id.fragment_places_photo_index);
        nextButton = view.findViewById(R.id.fragment_places_photo_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // A missing list leaves photoCount at 0, so the no-photo branch below runs.
        if (null != photos) {
            photoCount = photos.size();
        }
        if (photoCount > 0) {
            if (null != savedInstanceState) {
                bitmaps = savedInstanceState.getParcelableArrayList("photoBitmaps");
                currentIndex = savedInstanceState.getInt("currentIndex");
                // A saved index outside 0..photoCount-1 is reset to the first photo instead of
                // being used out of range.
                if (currentIndex < 0 || currentIndex >= photoCount) {
                    currentIndex = 0;
                }
            }
            // A missing cache, or one whose length no longer matches the photo list, is rebuilt
            // with photoCount null slots, and the index goes back to 0. Example: three photos and
            // a saved cache of two give three nulls and index 0.
            if (null == bitmaps || bitmaps.size() != photoCount) {
                bitmaps = new ArrayList<>(photoCount);
                for (int i = 0; i < photoCount; ++i) {
                    bitmaps.add(null);
                }
                currentIndex = 0;
            }
            // The buttons are set from the starting index. With one photo, both are disabled; with
            // three photos at index 2, only next is disabled.
            if (0 == currentIndex) {
                prevButton.setEnabled(false);
            }
            if (currentIndex + 1 >= photoCount) {
                nextButton.setEnabled(false);
            }
            showPhoto(photos.get(currentIndex), currentIndex);
        } else {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
        return view;
    }

    /**
     * This sets the attribution text, then shows photo index from the cache or fetches it. The
     * index travels with the metadata so the later result can be matched to its cache slot and
     * checked against currentIndex.
     */
    public final void showPhoto(final PhotoMetadata photoMetadata, final int index) {
        final Context ctx = getContext();
        // Returns early when the fragment is not attached, since both the resource lookup and the
        // Places client need a context.
        if (null == ctx) {
            return;
        }
        final CharSequence attributions = photoMetadata.getAttributions();
        if (TextUtils.isEmpty(attributions)) {
            attributionView.setText(MapUtils.highlightText("(Images may be subject to copyright.)",
                    "(Images may be subject to copyright.)", smallSizeSpan));
        } else {
            // Attributions are HTML. Android N and later take an explicit legacy-mode flag; older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                attributionView.setText(Html.fromHtml(photoMetadata.getAttributions(),
                        Html.FROM_HTML_MODE_LEGACY));
            } else {
                attributionView.setText(Html.fromHtml(photoMetadata.getAttributions()));
            }
            attributionView.append("\n");
            attributionView.append(MapUtils.highlightText("(Images may be subject to copyright.)",
                    "(Images may be subject to copyright.)", smallSizeSpan));
            // LinkMovementMethod makes the links inside the attribution HTML tappable.
            attributionView.setMovementMethod(LinkMovementMethod.getInstance());
            attributionView.setVisibility(View.VISIBLE);
        }
        // Show the cached photo if there is one
        try {
            // A filled slot is shown at once with no network call. An index outside the cache
            // falls through to a fetch.
            final Bitmap cachedPhotoBitmap = bitmaps.get(index);
            if (null != cachedPhotoBitmap) {
                progressBar.setVisibility(View.GONE);
                photoView.setImageBitmap(cachedPhotoBitmap);
                indexView.setText(String.format(Locale.getDefault(),
                        "%d / %d", index + 1, photoCount));
                return;
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
        progressBar.setVisibility(View.VISIBLE);
        // The Places SDK is initialized with the app's key only when the first fetch needs it.
        if (!Places.isInitialized()) {
            Places.initialize(ctx, getString(R.string.places_api_key));
        }
        indexView.setText(String.format(Locale.getDefault(), "%d / %d",
                index + 1, photoCount));
        // Fetches the photo for this metadata in the background. The listener below captures
        // index, not currentIndex.
        Places.createClient(ctx).fetchPhoto(FetchPhotoRequest.builder(photoMetadata)
                .build())
                .addOnCompleteListener(new OnCompleteListener<FetchPhotoResponse>() {
                    @Override
                    public void onComplete(Task<FetchPhotoResponse> task) {
                        // The result is stored by its own index, so a late response fills the
                        // correct cache slot even after the user has paged away. It is drawn on
                        // screen only while that photo is still the one showing.
                        if (index == currentIndex) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (task.isSuccessful()) {
                            final FetchPhotoResponse result = task.getResult();
                            if (null != result) {
                                final Bitmap photoBitmap = result.getBitmap();
                                if (index == currentIndex) {
                                    photoView.setImageBitmap(photoBitmap);
                                }
                                bitmaps.set(index, photoBitmap);
                            }
                        } else if (index == currentIndex) {
                            // A failed fetch caches nothing, so showing this photo again retries
                            // it. The image is cleared only while this photo is still on screen.
                            photoView.setImageBitmap(null);
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the place's name as the activity title each time the fragment resumes.
        final TeltaVex teltaVex = place;
        if (teltaVex != null) {
            final Activity a = getActivity();
            if (a != null) {
                a.setTitle(teltaVex.getName());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the index and a copy of the bitmap cache; onCreateView reuses them only if the
        // photo list length still matches.
        outState.putInt("currentIndex", currentIndex);
        outState.putParcelableArrayList("photoBitmaps", new ArrayList<>(bitmaps));
    }

    @Override
    public void onClick(View v) {
        // Each button moves one step and then checks both edges. Example: at index 1 of 3, prev
        // moves to 0 and enables next, then disables prev because 0 - 1 < 0.
        switch (v.getId()) {
            case R.id.fragment_places_photo_prev:
                if (currentIndex - 1 >= 0) {
                    currentIndex--;
                    showPhoto(photos.get(currentIndex), currentIndex);
                    nextButton.setEnabled(true);
                }
                if (currentIndex - 1 < 0) {
                    prevButton.setEnabled(false);
                }
                break;
            case R.id.fragment_places_photo_next:
                // photos.size() equals photoCount once onCreateView has run.
                if (currentIndex + 1 < photos.size()) {
                    currentIndex++;
                    showPhoto(photos.get(currentIndex), currentIndex);
                    prevButton.setEnabled(true);
                }
                if (currentIndex + 1 >= photos.size()) {
                    nextButton.setEnabled(false);
                }
                break;
        }
    }
}
