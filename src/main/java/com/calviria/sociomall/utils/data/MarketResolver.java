package com.calviria.sociomall.utils.data;

/**
 * Resolves market id performative for android market or alternative markets.
 * Following performatives are supported:
 * - pname:
 * - id=
 * - http://www.appbrain.com/app
 * Unsupported URL would throw a {@link MarketResolver.MarketResolverException} exception.
 */
public class MarketResolver {
    private static MarketResolver instance;

    private static final String  androidMarketPackagePerformative = "pname:";
    private static final String  appBrainMarketPackagePerformative = "http://www.appbrain.com/app/";
    private static final String  idPerformative = "id=";

    private static final String  ampersandPerformative = "&";
    private static final String  questionMarkPerformative = "?";

    public static MarketResolver getInstance() {
        if (instance == null) {
            synchronized (MarketResolver.class) {
                instance = new MarketResolver();
            }
        }
        return instance;
    }

    public String resolvePackageName(final String unstructuredString) throws MarketResolverException {
        // The checks run in this order, so a string containing several markers is resolved by the
        // first match.
        if (unstructuredString.contains(androidMarketPackagePerformative)) {
            final String packageName = unstructuredString.split(androidMarketPackagePerformative)[1];
            return packageName;
        } else if (unstructuredString.contains(idPerformative)) {
            // "details?id=com.example.app&hl=en" yields "com.example.app": the id runs to the
            // next "&", or to the end when none follows.
            final String packageName = unstructuredString
                    .substring(unstructuredString.indexOf(idPerformative) + idPerformative.length())
                    .split(ampersandPerformative)[0];
            return packageName;
        } else if (unstructuredString.contains(appBrainMarketPackagePerformative)) {
            final String packageName = unstructuredString.replace(appBrainMarketPackagePerformative, "").trim();
            // The package name runs to the query part, or to the end when the link has none.
            final int queryStart = packageName.indexOf(questionMarkPerformative);
            return queryStart < 0 ? packageName : packageName.substring(0, queryStart);
        } else {
            throw new MarketResolverException("Market URL not supproted! URL:" + unstructuredString);
        }
    }

    /**
     * As an unchecked inner (non-static) class, each instance is tied to a MarketResolver.
     */
    public class MarketResolverException extends RuntimeException {
        public MarketResolverException() {
        }

        public MarketResolverException(String detailMessage) {
            super(detailMessage);
        }
    }
}
