#!/usr/bin/env python3
"""Lets the Kotlin compiler read android-all as it read the app's SDK 28 android.jar.

android-all 15 carries @android.annotation.Nullable/@NonNull on the platform API (for example
Activity.findViewById and Intent.getExtras). The SDK 28 android.jar the app was written against had
none of them there, so Kotlin saw platform types. Kotlin 1.3 treats those annotations as strict,
which turns the app's `findViewById<TextView>(...)` calls into type errors.

  platform-nullability.py copy ANDROID_ALL_JAR CLASSES_DIR   copies every android-all class that has
      these annotations into CLASSES_DIR (first on kotlinc's class path) with the annotation names
      changed to ones no compiler knows, and lists the files in CLASSES_DIR/.platform-nullability
  platform-nullability.py remove CLASSES_DIR                   deletes them again, before javac and tests
"""
import os
import sys
import zipfile

NAMES = {b'Landroid/annotation/Nullable;': b'Landroid/annotation/NuLLable;',
         b'Landroid/annotation/NonNull;': b'Landroid/annotation/NonNuLL;'}


def copy(jar, classes):
    # A class goes with all its nested classes: kotlinc looks for them where it found the outer one.
    written = []
    with zipfile.ZipFile(jar) as z:
        groups = {}
        for entry in z.infolist():
            if entry.filename.endswith('.class'):
                groups.setdefault(entry.filename[:-6].split('$')[0], []).append(entry)
        for entries in groups.values():
            datas = [z.read(entry) for entry in entries]
            if not any(name in data for data in datas for name in NAMES):
                continue
            for entry, data in zip(entries, datas):
                for old, new in NAMES.items():
                    data = data.replace(old, new)
                path = os.path.join(classes, entry.filename)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(data)
                written.append(entry.filename)
    with open(os.path.join(classes, '.platform-nullability'), 'w') as f:
        f.write('\n'.join(written))


def remove(classes):
    listing = os.path.join(classes, '.platform-nullability')
    if not os.path.exists(listing):
        return
    with open(listing) as f:
        for name in f.read().split('\n'):
            if name and os.path.exists(os.path.join(classes, name)):
                os.remove(os.path.join(classes, name))
    os.remove(listing)


if __name__ == '__main__':
    if sys.argv[1] == 'copy':
        copy(sys.argv[2], sys.argv[3])
    else:
        remove(sys.argv[2])
