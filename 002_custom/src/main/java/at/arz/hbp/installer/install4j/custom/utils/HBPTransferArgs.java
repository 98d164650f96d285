/*
 * Mutable holder that carries an encryption flag and two strings named for Xms and Xmx between
 * installer steps; every field starts as null, so callers can tell an unset value from an explicit
 * one.
 */
package at.arz.hbp.installer.install4j.custom.utils;

public class
HBPTransferArgs
{
    private Boolean hbpIniValue_hbpdbencryption = null;

    private String hbpIniValue_Xms = null;

    private String hbpIniValue_Xmx = null;


    public Boolean
    getHbpIniValue_hbpdbencryption()
    {
        return hbpIniValue_hbpdbencryption;
    }


    public void
    setHbpIniValue_hbpdbencryption(Boolean hbpIniValue_hbpdbencryption)
    {
        this.hbpIniValue_hbpdbencryption = hbpIniValue_hbpdbencryption;
    }


    public String
    getHbpIniValue_Xms()
    {
        return hbpIniValue_Xms;
    }


    public void
    setHbpIniValue_Xms(String hbpIniValue_Xms)
    {
        this.hbpIniValue_Xms = hbpIniValue_Xms;
    }


    public String
    getHbpIniValue_Xmx()
    {
        return hbpIniValue_Xmx;
    }


    public void
    setHbpIniValue_Xmx(String hbpIniValue_Xmx)
    {
        this.hbpIniValue_Xmx = hbpIniValue_Xmx;
    }

}
