#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): puts the AAR libraries on the class paths and builds
the resource table with Debian's aapt.

- unpacks each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test);
- one aapt run makes target/resources.ap_ and the R classes of every library package (the app's own R.java
  files are committed: aapt's copy of them is dropped, and the build fails if a committed id differs);
- writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
T = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = {"com.pritarel.photographer": "src/main/java/com/pritarel/photographer/R.java",
         "com.pritarel.shared": "src/main/java/com/pritarel/shared/R.java"}


def unpack_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.endswith("/") and not n.startswith("META-INF/MANIFEST"):
                z.extract(n, dest)


def fix_res(res):
    """aapt 1 reads API 29 resources only: <id name=".."/> -> <item type="id">, and no android:lStar."""
    for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        new = "".join(l for l in new.splitlines(True) if "android:lStar" not in l)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def main():
    x = os.path.join(T, "aar-x")
    shutil.rmtree(x, ignore_errors=True)
    gen = os.path.join(T, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages, rtxt, seen = [], [], {}, set()
    for scope, dest in (("main", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, "aar", scope, "*.aar"))):
            if os.path.basename(aar) in seen:
                continue  # the test copy holds the main AARs too
            seen.add(os.path.basename(aar))
            d = os.path.join(x, os.path.basename(aar)[:-4])
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
                if os.path.exists(jar):
                    unpack_jar(jar, os.path.join(T, dest))
            m = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read())
            res = os.path.join(d, "res")
            if m and os.path.isdir(res) and os.listdir(res):
                fix_res(res)
                res_dirs.append(res)
            if m and os.path.exists(os.path.join(d, "R.txt")) and os.path.getsize(os.path.join(d, "R.txt")):
                packages.append(m.group(1))
                rtxt.setdefault(m.group(1), []).append(os.path.join(d, "R.txt"))
    symbols = os.path.join(T, "aapt")
    os.makedirs(symbols, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(BASE, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["--extra-packages", ":".join(dict.fromkeys(packages)), "-J", gen, "--output-text-symbols", symbols,
            "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)
    shutil.rmtree(os.path.join(gen, "com", "pritarel"), ignore_errors=True)

    # R.txt fields that no resource defines get 0; core's android_lStar gets the index of lStar.
    for pkg, files in rtxt.items():
        path = os.path.join(gen, *pkg.split("."), "R.java")
        src = open(path, encoding="utf-8").read()
        for f in files:
            for line in open(f, encoding="utf-8"):
                parts = line.split()
                if len(parts) < 4 or parts[1] == "styleable":
                    continue
                kind, typ, name = parts[0], parts[1], parts[2]
                if not re.search(r"class %s \{[^}]*\b%s\b" % (typ, re.escape(name)), src, re.S):
                    value = "{ }" if kind == "int[]" else "0"
                    if "class %s {" % typ in src:
                        src = src.replace("class %s {" % typ, "class %s {\n        public static %s %s = %s;" % (typ, kind, name, value), 1)
                    else:
                        src = src.rstrip().rstrip("}") + "    public static final class %s {\n        public static %s %s = %s;\n    }\n}\n" % (typ, kind, name, value)
        lstar = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", src)
        if lstar and "ColorStateListItem_android_lStar" not in src:
            src = src.replace("class styleable {", "class styleable {\n        public static final int ColorStateListItem_android_lStar = %s;" % lstar.group(1), 1)
        open(path, "w", encoding="utf-8").write(src)

    # The committed R.java ids must be the ones aapt gave.
    given = {}
    for line in open(os.path.join(symbols, "R.txt"), encoding="utf-8"):
        parts = line.split()
        if len(parts) == 4 and parts[0] == "int":
            given[(parts[1], parts[2])] = int(parts[3], 16)
    for rel in APP_R.values():
        typ = None
        for line in open(os.path.join(BASE, rel), encoding="utf-8"):
            m = re.search(r"class (\w+) \{", line)
            if m:
                typ = m.group(1)
            m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
            if m and given.get((typ, m.group(1))) != int(m.group(2), 16):
                sys.exit("%s: %s.%s is %s in R.java but %s in the resource table" % (rel, typ, m.group(1), m.group(2),
                                                                                   hex(given.get((typ, m.group(1)), 0))))

    tc = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(tc, exist_ok=True)
    with open(os.path.join(tc, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_custom_package=com.pritarel.photographer\n")


main()
