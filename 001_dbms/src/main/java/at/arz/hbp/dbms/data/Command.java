/*
 * Fixed set of five command names: info, version, start, startDeamon, stop.
 */
package at.arz.hbp.dbms.data;

public enum Command
{
    info,
    version,
    start,
    startDeamon,
    stop
}
