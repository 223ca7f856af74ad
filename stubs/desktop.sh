#!/bin/sh
# Stand-in desktop: runs a command with an X display (xvfb-run), a D-Bus session (for GIO and gvfs) and
# stubs/stub-browser as the desktop's default http and https handler, through the XDG entries in stubs/desktop.
# Usage: sh stubs/desktop.sh <command>; the started app's port is STUB_APP_PORT (47001 unless set).
stubs=$(cd "$(dirname "$0")" && pwd)
export XDG_DATA_HOME="$stubs/desktop" XDG_CONFIG_HOME="$stubs/desktop" PATH="$stubs:$PATH"
export STUB_APP_PORT="${STUB_APP_PORT:-47001}"
exec dbus-run-session -- xvfb-run -a "$@"
