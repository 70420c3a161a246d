#!/usr/bin/env bash
# Build step (run by Maven in generate-test-resources): the camera module loads the native
# libraries of the TUTK IOTC SDK (AVAPIs, IOTCAPIs) and of the app's decoder (ffmpegdecoder).
# Their Java sides are stand-ins (stubs/java/com/tutk) or Java code (com.briririo.api), so these
# are empty shared libraries, made here with gcc, that only let System.loadLibrary succeed.
# FFmpeg's own libraries come from Debian's packages (.ci/run installs them).
set -euo pipefail
out=${1:-target}/native
mkdir -p "$out"
for lib in AVAPIs IOTCAPIs ffmpegdecoder; do
  [ -f "$out/lib$lib.so" ] || echo 'void stand_in(void) {}' | gcc -shared -fPIC -x c - -o "$out/lib$lib.so"
done
