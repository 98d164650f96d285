#!/bin/sh
# Runs the launcher given as argument with a restrictive umask: new files for the owner only.
umask 077
exec "$@"
