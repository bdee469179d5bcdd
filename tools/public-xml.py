#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (every resource res/ defines, pinned to R.java's id) and
values/ids.xml (the ids that layouts make with @+id). Run from the project root after editing res/.
R.java's progress_small is 0x01010000, a framework value: layouts give it as @android:attr/theme."""
import os, re

RES = "src/main/res"
rjava = open("src/main/java/kr/co/ixmenex/adlatte/R.java", encoding="utf-8").read()
ids = {}
for block in re.finditer(r"static final class (\w+) \{(.*?)\n\t\}", rjava, re.S):
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", block.group(2)):
        ids[(block.group(1), name)] = value

defined, layout_ids = set(), set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split("-")[0]
    for f in sorted(os.listdir(os.path.join(RES, folder))):
        text = open(os.path.join(RES, folder, f), encoding="utf-8", errors="ignore").read()
        if kind == "values":
            if f in ("public.xml", "ids.xml"):
                continue
            for tag, name in re.findall(r'<(string|color|dimen|style|string-array|array|integer-array|item type="\w+")\s+name="([^"]+)"', text):
                t = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                t = re.sub(r'item type="(\w+)"', r"\1", t)
                defined.add((t, name))
        else:
            defined.add((kind, f.split(".")[0]))
        layout_ids.update(re.findall(r'@\+id/(\w+)', text))

layout_ids = {i for i in layout_ids if ids.get(("id", i), "0x7f").startswith("0x7f")}
defined |= {("id", i) for i in layout_ids}
missing = sorted(d for d in defined if d not in ids)
if missing:
    raise SystemExit("not in R.java: %s" % missing)
with open(os.path.join(RES, "values/ids.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % i for i in sorted(layout_ids))
    out.write("</resources>\n")
with open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <public type="%s" name="%s" id="%s"/>\n' % (t, n, ids[(t, n)]) for t, n in sorted(defined))
    out.write("</resources>\n")
