#!/bin/sh
# Starts the charger firmware in the background from farafirm.jar beside this script (or $FARA_JAR)
# and returns. The working directory stays the caller's, where ./charger/ is.
JAR=${FARA_JAR:-$(dirname "$0")/farafirm.jar}
nohup java -cp "$JAR" com.raldevio.firmware.Firmware >> FaraFirm.out 2>&1 &
