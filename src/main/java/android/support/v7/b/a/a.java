/*
 * Parses a color state list from XML. a() moves the parser to the first start tag, requires it to
 * be <selector>, and hands the parser to inflateItems. inflateItems reads each direct <item> child
 * into one state set and one color, resolving attributes through the theme when one is given and
 * otherwise through the plain Resources. Colors and state sets are appended to two index-aligned
 * arrays through d.a and trimmed to the item count before the ColorStateList is built, so item
 * order is kept and decides which state set matches first.
 */
package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.a.k;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class a {
   public static ColorStateList a(Resources r, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
      AttributeSet attrs = Xml.asAttributeSet(parser);

      int type;
      // Skips text, comments and other events until a start tag. END_DOCUMENT also stops the loop,
      // so an empty file reaches the exception below instead of spinning, because next() keeps
      // returning END_DOCUMENT.
      while((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
         ;
      }

      if(type != XmlPullParser.START_TAG) {
         throw new XmlPullParserException("No start tag found");
      } else {
         String name = parser.getName();
         if(!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
         } else {
            return inflateItems(r, parser, attrs, theme);
         }
      }
   }

   private static ColorStateList inflateItems(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
      // Items must sit exactly one level below <selector>: with selector at depth 1, only start
      // tags at depth 2 are read.
      int innerDepth = parser.getDepth() + 1;
      int[][] stateSpecList = new int[20][];
      int[] colorList = new int[20];
      int listSize = 0;

      int type;
      int depth;
      // Ends at document end or at an END_TAG shallower than innerDepth, which is </selector>;
      // deeper nested tags are walked but ignored.
      while((type = parser.next()) != XmlPullParser.END_DOCUMENT
            && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
         if(type == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
            int stateCount = 0;
            TypedArray array;
            // With a theme, theme attribute references in the item resolve against it; without
            // one, only plain resource lookups are possible.
            if(theme == null) {
               array = r.obtainAttributes(attrs, k.aB);
            } else {
               array = theme.obtainStyledAttributes(attrs, k.aB, 0, 0);
            }

            int baseColor = array.getColor(k.aC, Color.MAGENTA);
            float alphaMod = 1.0F;
            // k.aD is preferred over k.aE; with neither present alphaMod stays 1 and the base
            // alpha is kept.
            if(array.hasValue(k.aD)) {
               alphaMod = array.getFloat(k.aD, 1.0F);
            } else if(array.hasValue(k.aE)) {
               alphaMod = array.getFloat(k.aE, 1.0F);
            }

            // Recycled as soon as its values are copied out; the state loop below reads the raw
            // attrs, not this array.
            array.recycle();
            int numAttrs = attrs.getAttributeCount();
            int[] stateSpec = new int[numAttrs];

            // keep only state attributes; a false state is stored negated
            int color;
            for(int i = 0; i < numAttrs; ++i) {
               color = attrs.getAttributeNameResource(i);
               if(color != android.R.attr.color && color != android.R.attr.alpha && color != android.support.v7.a.b.p) {
                  if(!attrs.getAttributeBooleanValue(i, false)) {
                     color = -color;
                  }

                  stateSpec[stateCount] = color;
                  ++stateCount;
               }
            }

            // stateSpec was sized for every attribute, so the unused tail past stateCount is cut
            // off here.
            stateSpec = StateSet.trimStateSet(stateSpec, stateCount);
            // Scales the existing alpha and keeps RGB: base alpha 200 with alphaMod 0.5 gives
            // round(100.0) = 100.
            color = ColorUtils.setAlphaComponent(baseColor, Math.round(Color.alpha(baseColor) * alphaMod));
            // d.a may return a larger array, so both results are reassigned; appending both at
            // listSize keeps colors and state sets index-aligned.
            colorList = d.a(colorList, listSize, color);
            stateSpecList = d.a(stateSpecList, listSize, stateSpec);
            ++listSize;
         }
      }

      // Copies only the filled prefix; a selector with no items yields an empty ColorStateList.
      int[] colors = new int[listSize];
      int[][] stateSpecs = new int[listSize][];
      System.arraycopy(colorList, 0, colors, 0, listSize);
      System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
      return new ColorStateList(stateSpecs, colors);
   }
}
