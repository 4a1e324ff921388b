package de.sollazo.weekliwebwidgets.services;

/**
 * Definitions shared by the Sollazo widgets and the app.
 */
public class WISDefinitions {

    /**
     * Product types; the widget pages pass them as ints (the ordinal: 1 brochure, 2 publication).
     */
    public enum ProductType {
        WISProductTypeUnknown,
        WISProductTypeBrochure,
        WISProductTypePublication;

        /**
         * @param value int passed by a widget page or intent
         * @return the product type, WISProductTypeUnknown for any other value (never null)
         */
        public static ProductType fromInt(int value) {
            return value > 0 && value < values().length ? values()[value] : WISProductTypeUnknown;
        }
    }
}
