// Stand-in for com.mapbox.mapboxsdk.style.layers.PropertyFactory (Mapbox Maps SDK for Android):
// the property setters the map and AR panel use, each naming its style-spec property.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.Locale;

/**
 * Each setter returns a plain PropertyValue that holds only the name and the value, while the SDK
 * returns a PaintPropertyValue or LayoutPropertyValue subtype.
 */
public class PropertyFactory {
    public static PropertyValue<Expression> circleColor(Expression value) {
        return new PropertyValue<>("circle-color", value);
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<Expression> fillExtrusionBase(Expression value) {
        return new PropertyValue<>("fill-extrusion-base", value);
    }

    public static PropertyValue<Expression> fillExtrusionColor(Expression value) {
        return new PropertyValue<>("fill-extrusion-color", value);
    }

    public static PropertyValue<Expression> fillExtrusionHeight(Expression value) {
        return new PropertyValue<>("fill-extrusion-height", value);
    }

    public static PropertyValue<Float> fillExtrusionOpacity(Float value) {
        return new PropertyValue<>("fill-extrusion-opacity", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Expression> iconAllowOverlap(Expression value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconImage(Expression value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> iconSize(Expression value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", colorToRgbaString(value));
    }

    public static PropertyValue<Expression> lineColor(Expression value) {
        return new PropertyValue<>("line-color", value);
    }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) {
        return new PropertyValue<>("line-dasharray", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
        return new PropertyValue<>("text-allow-overlap", value);
    }

    public static PropertyValue<Expression> textAllowOverlap(Expression value) {
        return new PropertyValue<>("text-allow-overlap", value);
    }

    public static PropertyValue<String> textAnchor(String value) {
        return new PropertyValue<>("text-anchor", value);
    }

    public static PropertyValue<Expression> textColor(Expression value) {
        return new PropertyValue<>("text-color", value);
    }

    public static PropertyValue<Expression> textField(Expression value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<Expression> textHaloColor(Expression value) {
        return new PropertyValue<>("text-halo-color", value);
    }

    public static PropertyValue<Float> textHaloWidth(Float value) {
        return new PropertyValue<>("text-halo-width", value);
    }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
        return new PropertyValue<>("text-ignore-placement", value);
    }

    public static PropertyValue<Expression> textIgnorePlacement(Expression value) {
        return new PropertyValue<>("text-ignore-placement", value);
    }

    public static PropertyValue<Float[]> textOffset(Float[] value) {
        return new PropertyValue<>("text-offset", value);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<Expression> textSize(Expression value) {
        return new PropertyValue<>("text-size", value);
    }

    private static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)", (color >> 16) & 0xFF, (color >> 8) & 0xFF,
                color & 0xFF, ((color >>> 24) & 0xFF) / 255f);
    }
}
