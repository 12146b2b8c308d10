#!/usr/bin/env python3
"""Rewrites the exclusion list in pom.xml: the src/main/java files that do not compile yet.

Run after `mvn -q generate-sources` (which makes R and unpacks the AARs). It compiles the
whole tree with javac, leaves out every file that shows an error, and compiles again until
what is left compiles; the files left out go between the EXCLUDED markers in pom.xml.
"""
import os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
cp_file = "target/classpath.txt"
subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cp_file,
                "-Dmdep.includeScope=compile"], check=True)
cp = open(cp_file).read().strip()
cp = "target/classes:" + cp + ":" + ":".join(
    os.path.join(d, f) for d, _, fs in os.walk(os.path.expanduser("~/.m2/repository/org/robolectric/android-all"))
    for f in fs if f.endswith(".jar") and "15-robolectric-14663667-2" in f)

def java_files(top):
    return sorted(os.path.join(d, f) for d, _, fs in os.walk(top) for f in fs if f.endswith(".java"))

main = java_files("src/main/java")
fixed = java_files("stubs") + java_files("target/generated-sources/r")
excluded = set()
out = tempfile.mkdtemp()
while True:
    left = [f for f in main if f not in excluded]
    # javac resolves the merged MainActivity reliably only when it comes last
    left.sort(key=lambda f: "MainActivity" in f)
    r = subprocess.run(["javac", "-nowarn", "-proc:none", "-Xmaxerrs", "100000", "-encoding", "UTF-8",
                        "-d", out, "-cp", cp] + fixed + left, capture_output=True, text=True)
    bad = {m for m in re.findall(r"^(\S+\.java):\d+: error", r.stderr, re.M)}
    if not bad:
        break
    outside = [b for b in bad if not b.startswith("src/main/java/")]
    if outside:
        sys.exit("errors outside src/main/java:\n" + r.stderr[:5000])
    excluded |= bad
    print(f"{len(bad)} more files fail; {len(excluded)} out", file=sys.stderr)

pom = open("pom.xml").read()
lines = "".join(f"                        <exclude>{f[len('src/main/java/'):]}</exclude>\n" for f in sorted(excluded))
pom = re.sub(r"(<!-- EXCLUDED:[^\n]*-->\n)(?:\s*<exclude>[^\n]*\n)*", lambda m: m.group(1) + lines, pom)
open("pom.xml", "w").write(pom)
print(f"{len(main) - len(excluded)} files in the build, {len(excluded)} excluded")
