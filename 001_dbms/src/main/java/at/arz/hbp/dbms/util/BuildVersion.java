/*
 * Collects build version data from every META-INF/MANIFEST.MF a class loader can see, keyed by the
 * requested manifest section names. The constructor does all the work. For each manifest and each
 * requested id, it looks up the named section and checks that its Specification-Title repeats the
 * id and that an Implementation-Version is present. It then passes that value to parse, which
 * splits it into a version string and a GMT build time. Results land in the versions map, which
 * only the two getVersionAttributes methods read afterwards.
 */
package at.arz.hbp.dbms.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Parse MANIFEST MF version information.
 */
public class BuildVersion
{
    /**
     * Debug text below is built only when this logger reports debug as enabled, so the URL list
     * and the section dumps cost nothing otherwise.
     */
    final WebFactoryLogger logger = new WebFactoryLogger( getClass() );

    /**
     * Prefixes each URL and attribute in the debug text so that every item starts on its own line.
     */
    private static final String LS = System.getProperty( "line.separator" );

    private final static String MF_SECTION_NAME = "Name";
    private final static String MF_SECTION_TITLE = "Specification-Title";
    private final static String MF_SECTION_VERSION = "Implementation-Version";
    /**
     * Build-time part of Implementation-Version: year, month, day, an underscore, then hours and
     * minutes, read in GMT by parse.
     */
    private final static String BUILDTIME_PATTERN = "yyyyMMdd_HHmm";

    /**
     * Written only in the constructor; it holds at most one entry per id, because a second
     * matching section is rejected as a duplicate.
     */
    private final Map<String,VersionAttributes> versions;

    /**
     * Version attributes parsed from a manifest section.
     * <p>
     *     MF example portion:<br/>
     *     <pre>{@code
     *         Name: quickstart.Main
     *         Specification-Title: quickstart.Main
     *         Implementation-Version: 7.7, 20160308_0900
     * }</pre>
     * </p>
     */
    public class VersionAttributes
    {
        private final String mainVersion;
        private final Date   buildDate;

        /**
         * Manifest the values came from; the constructor prints it for both sides of a duplicate
         * error.
         */
        final URL url;

        VersionAttributes( final String mainVersion, final Date buildDate, final URL url )
        {
            this.mainVersion = mainVersion;
            this.buildDate   = buildDate;
            this.url         = url;
        }

        public String getMainVersion()
        {
            return mainVersion;
        }

        public Date getBuildDate()
        {
            return buildDate;
        }


        @Override
        public String toString()
        {
            // super.toString() is Object's class-name-and-hash form, so two instances with equal
            // values still print differently.
            return String.format( "%s: %s, %s"
                                , super.toString()
                                , mainVersion
                                , buildDate
                                       );
        }
    }

    /**
     * @throws IllegalArgumentException if no version ids are specified
     * @throws IllegalStateException if reading or parsing the version information fails
     */
    public BuildVersion(final ClassLoader cl, final String... versionIds)
    {
        final String method = "BuildVersion()";

        // A null or empty id list is rejected here directly; later failures leave the constructor
        // as IllegalStateException through the outer catch.
        if( versionIds == null || versionIds.length == 0 )
            throw new IllegalArgumentException();

        versions = new HashMap<>(versionIds.length);

        // Gathers the manifest URLs only when debug is on, for one summary line after the loop.
        final StringBuilder urls = new StringBuilder();
        try
        {
            // getResources yields one URL per manifest on the class path, so the same section name
            // can turn up in several of them.
            for( final Enumeration<URL> resources = cl.getResources( "META-INF/MANIFEST.MF" )
                ; resources.hasMoreElements(); )
            {
                final URL url = resources.nextElement();

                if (logger.isDebugEnabled())
                    urls.append(String.format("%s%s", LS, url));

                InputStream inputStream = null;
                try
                {
                    inputStream = url.openStream();

                    // MF manifest file
                    final Map<String,Attributes> entries = new Manifest( inputStream ).getEntries();

                    for( final String versionId : versionIds )
                    {
                        // Ids are checked only inside the manifest loop, and the resulting
                        // IllegalArgumentException is rewrapped by the outer catch.
                        if( versionId == null || versionId.isEmpty() )
                            throw new IllegalArgumentException( "Illegal version id" );

                        final Attributes sectionAttributes = entries.get(versionId);
                        if( sectionAttributes != null )
                        {
                            final String titleValue   = sectionAttributes.getValue(BuildVersion.MF_SECTION_TITLE);
                            final String versionValue = sectionAttributes.getValue(BuildVersion.MF_SECTION_VERSION);
                            // A section counts only if its title equals the id and a version
                            // exists; a section with the right name but another title or no
                            // version is logged as a warning and skipped.
                            if (titleValue != null && titleValue.equals(versionId) && versionValue != null)
                            {
                                if (logger.isDebugEnabled())
                                {
                                    final StringBuilder sb = new StringBuilder();
                                    final Set<Map.Entry<Object,Object>> entrySet = sectionAttributes.entrySet();
                                    for( final Map.Entry<Object, Object> entry: entrySet )
                                        sb.append(String.format( "%s%s: %s", LS, entry.getKey(), entry.getValue()));

                                    logger.debug( method,
                                                  String.format( "Parsing MF section '%s#%s': %s",
                                                                 url,
                                                                 versionId,
                                                                 sb ));
                                }

                                // A malformed value throws ParseException, which the inner
                                // IOException handler does not catch, so it aborts the whole
                                // constructor.
                                final VersionAttributes versionAttributes = parse(this, versionValue, url);
                                // The same id found in two manifests stops construction, and the
                                // message names both values and both URLs.
                                if( versions.containsKey( versionId ))
                                {
                                    final VersionAttributes existingAttributes = versions.get(versionId);
                                    throw new IllegalStateException(
                                            String.format(  "Duplicate version definition %s (%s)  :: %s (%s)"
                                                          , existingAttributes
                                                          , existingAttributes.url
                                                          , versionAttributes
                                                          , versionAttributes.url ));
                                }

                                versions.put(versionId, versionAttributes);
                            }
                            else
                            {
                                logger.warn( method,
                                             String.format(  "MF section '%s' but illegal attribute state '%s'",
                                                             versionId,
                                                             url ));
                            }
                        }
                    }
                }
                catch( final IOException e )
                {
                    // An unreadable manifest is logged and skipped, and the remaining manifests
                    // are still read.
                    logger.error( method, String.format( "MF reading failed (%s)", url ), e );
                }
                finally
                {
                    // Closing happens in finally so the stream is released whether parsing
                    // succeeds, throws or is skipped.
                    if( inputStream != null )
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch( final IOException e )
                        {
                            logger.error( method, String.format( "IS closing failed (%s)", url ), e );
                        }
                    }
                }
            }

            if (logger.isDebugEnabled())
                logger.debug( method, "URLs="+ urls );
        }
        catch( final Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Returns null for an id that had no matching section.
     */
    public VersionAttributes getVersionAttributes(final String versionId)
    {
        return versions.get( versionId );
    }

    public Set<VersionAttributes> getVersionAttributes()
    {
        // Returns a fresh set on each call, so changing it leaves the map untouched;
        // VersionAttributes has no equals or hashCode, so the members differ by identity.
        return new HashSet<>( versions.values() );
    }

    /**
     * Parse version attribute format "major.minor version, buildDate".
     */
    private static VersionAttributes parse(final BuildVersion outer, final String versionValue, final URL url)
           throws ParseException
    {
        // A version that itself contains a comma, such as "7,7" followed by a build time, splits
        // into three parts and is rejected.
        final String[] strings = versionValue.split(",");
        if( strings.length != 2 )
            throw new ParseException( "Value format error", -1 );

        final String     version  = strings[0].trim();
        // A new formatter is made on every call, and GMT is fixed so the parsed time doesn't
        // depend on the host's default time zone.
        final SimpleDateFormat sdf= new SimpleDateFormat(BuildVersion.BUILDTIME_PATTERN);
        sdf.setTimeZone( TimeZone.getTimeZone("GMT"));
        final Date       date     = sdf.parse(strings[1].trim());

        // The method is static, so the owning instance is passed in to create the inner class.
        return outer.new VersionAttributes(version, date, url);
    }
}
