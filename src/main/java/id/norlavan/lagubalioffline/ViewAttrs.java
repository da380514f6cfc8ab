package id.norlavan.lagubalioffline;

/**
 * The attribute arrays that custom views read, from the declare-styleables in res/values/attrs.xml.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
