package de.pelnovik.runway.helper;

import java.net.URI;

public class UrlHelper {

    private UrlHelper() {
    }

    /**
     * Cuts the query and the fragment from the uri, so "http://host/app?command=x&amp;a=1" gives
     * "http://host/app", the base url of the app the uri is meant for.
     */
    public static String getUriWithoutQuery(URI uri) {
        return uri.getScheme() + "://" + uri.getRawAuthority() + (uri.getRawPath() == null ? "" : uri.getRawPath());
    }
}
