#!/usr/bin/env python3
"""Resources step of the Maven build (run by exec-maven-plugin in generate-sources).

- unpacks each AAR that maven-dependency-plugin copied to target/aars and puts its classes on the
  class path (target/classes);
- links src/main/res with every AAR's res/ through Debian's aapt (v1) against Debian's
  framework-res.apk, after rewriting the newer resource syntax that aapt v1 rejects;
- writes R.java for com.evvonix.scanwritr and for each AAR package (same ids), the resource apk
  and the test_config.properties that Robolectric reads in its default binary resource mode.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
WORK = os.path.join(TARGET, "aar")
CLASSES = os.path.join(TARGET, "classes")
GEN = os.path.join(TARGET, "generated-sources", "r")
RES_OUT = os.path.join(TARGET, "res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.evvonix.scanwritr"
ANDROID_ALL = glob.glob(os.path.expanduser(
    "~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar"))


def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("failed: " + " ".join(cmd[:3]))
    return r.stdout


def unpack_aars():
    """Each AAR into target/aar/<name>; its classes.jar and libs/*.jar into target/classes."""
    libs = []
    os.makedirs(CLASSES, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(AARS, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(WORK, name)
        stamp = os.path.join(dest, ".unpacked")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            if n.endswith(".class") and not n.startswith("META-INF/"):
                                z.extract(n, CLASSES)
            open(stamp, "w").close()
        manifest = os.path.join(dest, "AndroidManifest.xml")
        package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
        libs.append((name, package, dest))
    return libs


# Rewrites of newer resource syntax that aapt v1 cannot read.
MACROS = {}


def fix_values(text):
    # <macro name="x">@attr/y</macro> (material): dropped; each @macro/x is replaced by its value.
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    # bare <id name="x"/> tags -> <item type="id" name="x"/>
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # NN% inside <dimen>
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)%</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2%</item>', text)

    def styleable(m):
        body = m.group(2)
        seen = set()
        out = []
        for attr in re.finditer(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', body, re.S):
            a = attr.group(0)
            n = re.search(r'name="([^"]+)"', a).group(1)
            if n in seen:
                continue
            seen.add(n)
            if n.startswith("android:"):
                a = re.sub(r'\s+format="[^"]*"', "", a)
            out.append(a)
        return m.group(1) + "\n".join(out) + m.group(3)
    text = re.sub(r'(<declare-styleable[^>]*[^/]>)(.*?)(</declare-styleable>)', styleable, text, flags=re.S)
    return text


def copy_res(src, dest):
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(src, dest)
    for path in glob.glob(os.path.join(dest, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = fix_values(text) if os.path.basename(os.path.dirname(path)).startswith("values") else text
        new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: MACROS[m.group(1)], new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def android_stub():
    """A stub 'android' package with the attrs and colours newer than API 29 that AARs use, with
    their real ids (read from android-all's android.R), passed to aapt as a second -I."""
    stub = os.path.join(TARGET, "android-stub")
    apk = os.path.join(TARGET, "android-stub.apk")
    if os.path.exists(apk):
        return apk
    names = set()
    for d in glob.glob(os.path.join(RES_OUT, "*")):
        for path in glob.glob(os.path.join(d, "*", "*.xml")):
            text = open(path, encoding="utf-8").read()
            names.update(("attr", n) for n in re.findall(r'android:(lStar)\b', text))
            names.update(("color", n) for n in re.findall(r'@android:color/(system_[a-z0-9_]+)', text))
    ids = {}
    with zipfile.ZipFile(ANDROID_ALL[0]) as z:
        for kind in ("attr", "color"):
            data = z.read("android/R$%s.class" % kind)
            ids[kind] = parse_constants(data)
    os.makedirs(os.path.join(stub, "res", "values"), exist_ok=True)
    public = []
    for kind, n in sorted(names):
        if n in ids[kind]:
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, n, ids[kind][n]))
    attrs = "".join('<attr name="%s" format="float"/>' % n for k, n in sorted(names) if k == "attr")
    colors = "".join('<color name="%s">#000000</color>' % n for k, n in sorted(names) if k == "color")
    open(os.path.join(stub, "res", "values", "values.xml"), "w").write(
        "<resources>%s%s%s</resources>" % (attrs, colors, "".join(public)))
    open(os.path.join(stub, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(stub, "AndroidManifest.xml"),
         "-S", os.path.join(stub, "res"), "-F", apk])
    return apk


def parse_constants(data):
    """{name: int value} of the static final int fields of a class file (its ConstantValue)."""
    import struct
    pos = 10
    count = struct.unpack(">H", data[8:10])[0]
    pool = [None] * count
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            pool[i] = data[pos + 3:pos + 3 + n].decode("utf-8", "replace")
            pos += 3 + n
        elif tag == 3:
            pool[i] = struct.unpack(">i", data[pos + 1:pos + 5])[0]
            pos += 5
        elif tag in (4,):
            pos += 5
        elif tag in (5, 6):
            pos += 9
            i += 1
        elif tag in (7, 8, 16, 19, 20):
            pos += 3
        elif tag in (9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag == 15:
            pos += 4
        else:
            raise ValueError(tag)
        i += 1
    pos += 6
    n = struct.unpack(">H", data[pos:pos + 2])[0]
    pos += 2 + 2 * n
    fields = struct.unpack(">H", data[pos:pos + 2])[0]
    pos += 2
    out = {}
    for _ in range(fields):
        name = pool[struct.unpack(">H", data[pos + 2:pos + 4])[0]]
        attrs = struct.unpack(">H", data[pos + 6:pos + 8])[0]
        pos += 8
        for _ in range(attrs):
            an = pool[struct.unpack(">H", data[pos:pos + 2])[0]]
            length = struct.unpack(">I", data[pos + 2:pos + 6])[0]
            if an == "ConstantValue":
                out[name] = pool[struct.unpack(">H", data[pos + 6:pos + 8])[0]]
            pos += 6 + length
    return out


def read_symbols(path):
    """R.txt lines: (type kind name value)."""
    out = []
    for line in open(path):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            out.append(parts)
    return out


def write_library_r(package, lib_symbols, merged):
    lines = ["package %s;" % package, "", "public final class R {"]
    kinds = {}
    for typ, kind, name, _ in lib_symbols:
        if (kind, name) in merged:
            kinds.setdefault(kind, []).append((typ, name, merged[(kind, name)][1]))
    for kind in sorted(kinds):
        lines.append("  public static final class %s {" % kind)
        for typ, name, value in kinds[kind]:
            lines.append("    public static %s %s = %s;" % (typ, name, value))
        lines.append("  }")
    lines.append("}")
    d = os.path.join(GEN, *package.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")


def make_tls_keys():
    """tls/server.p12: a self-signed key for localhost and 127.0.0.1, with which the maker's-service
    stand-in (stubs/stubs/webservice) serves https; tls/truststore.p12: its certificate, which the
    tests and runs trust (javax.net.ssl.trustStore). Password: changeit."""
    tls = os.path.join(TARGET, "tls")
    key, cert, trust = (os.path.join(tls, n) for n in ("server.p12", "server.pem", "truststore.p12"))
    if os.path.exists(trust):
        return
    shutil.rmtree(tls, ignore_errors=True)
    os.makedirs(tls)
    store = ["-storetype", "PKCS12", "-storepass", "changeit", "-alias", "localhost", "-noprompt"]
    run(["keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
         "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", key] + store)
    run(["keytool", "-exportcert", "-rfc", "-file", cert, "-keystore", key] + store)
    run(["keytool", "-importcert", "-file", cert, "-keystore", trust] + store)


def main():
    libs = unpack_aars()
    for path in glob.glob(os.path.join(WORK, "*", "res", "values*", "*.xml")):
        MACROS.update((k, v.strip()) for k, v in re.findall(
            r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()))
    os.makedirs(RES_OUT, exist_ok=True)
    res_dirs = []
    for name, package, dest in libs:
        if os.path.isdir(os.path.join(dest, "res")):
            out = os.path.join(RES_OUT, name)
            copy_res(os.path.join(dest, "res"), out)
            res_dirs.append(out)
    app_res = os.path.join(RES_OUT, "app")
    copy_res(APP_RES, app_res)
    # An @id/x may be used before the @+id/x that defines it: declare every used id up front.
    used = set()
    for d in res_dirs + [app_res]:
        for path in glob.glob(os.path.join(d, "*", "*.xml")):
            used.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', open(path, encoding="utf-8").read()))
    ids = os.path.join(RES_OUT, "ids", "values")
    os.makedirs(ids, exist_ok=True)
    open(os.path.join(ids, "ids.xml"), "w").write(
        "<resources>%s</resources>\n" % "".join('<item type="id" name="%s"/>' % i for i in sorted(used)))
    stub = android_stub()

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    symbols = os.path.join(TARGET, "symbols")
    os.makedirs(symbols, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-S", os.path.join(RES_OUT, "ids")]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    cmd += ["-I", FRAMEWORK, "-I", stub, "--output-text-symbols", symbols, "-J", GEN, "-F", apk]
    run(cmd)

    app_symbols = read_symbols(os.path.join(symbols, "R.txt"))
    merged = {(k, n): (t, v) for t, k, n, v in app_symbols}
    done = {PACKAGE}
    for name, package, dest in libs:
        rtxt = os.path.join(dest, "R.txt")
        if package in done or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        done.add(package)
        write_library_r(package, read_symbols(rtxt), merged)

    make_tls_keys()

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
        % (MANIFEST, apk, PACKAGE))


if __name__ == "__main__":
    main()
