/*
 * Resolves color state lists, with a per-Context cache on older platforms. On API 23 and up a()
 * goes straight to Context.getColorStateList. Below that it tries getCachedColorStateList, then
 * inflates the resource XML through a.a and stores the result tagged with the current
 * Configuration, and falls back to ContextCompat when inflation gives null. The cache is static
 * and shared across threads under cacheLock, while each thread keeps its own scratch TypedValue.
 */
package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ap;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
   /**
    * One TypedValue per thread, created lazily in inflateColorStateList and reused, so getValue
    * needs no allocation per lookup and no locking.
    */
   private static final ThreadLocal<TypedValue> threadTypedValue = new ThreadLocal<>();
   /**
    * Keyed weakly by Context so a cached entry does not keep it alive; every read and write holds
    * cacheLock.
    */
   private static final WeakHashMap<Context, SparseArray<c>> cache = new WeakHashMap<>(0);
   private static final Object cacheLock = new Object();

   public static ColorStateList a(Context context, int resId) {
      ColorStateList csl;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         csl = context.getColorStateList(resId);
         return csl;
      } else {
         csl = getCachedColorStateList(context, resId);
         if(csl != null) {
            return csl;
         } else {
            // Null here means a plain color value or an inflate failure; both fall through to
            // ContextCompat.getColorStateList without caching.
            csl = inflateColorStateList(context, resId);
            if(csl != null) {
               synchronized(cacheLock) {
                  SparseArray<c> entries = cache.get(context);
                  if(entries == null) {
                     entries = new SparseArray<>();
                     cache.put(context, entries);
                  }

                  // The Configuration at caching time is stored with the list so a lookup after
                  // the Configuration changes discards the entry.
                  entries.append(resId, new c(csl, context.getResources().getConfiguration()));
               }

               return csl;
            } else {
               csl = ContextCompat.getColorStateList(context, resId);
               return csl;
            }
         }
      }
   }

   public static Drawable b(Context context, int resId) {
      return ap.a().a(context, resId);
   }

   private static ColorStateList inflateColorStateList(Context context, int resId) {
      Resources r = context.getResources();
      TypedValue value = threadTypedValue.get();
      if(value == null) {
         value = new TypedValue();
         threadTypedValue.set(value);
      }

      r.getValue(resId, value, true);
      // getValue with resolveRefs true follows references first, so a color reached through an
      // alias also counts as a color int here.
      boolean isColorInt = value.type >= TypedValue.TYPE_FIRST_COLOR_INT
            && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
      if(isColorInt) {
         return null;
      } else {
         Resources resources = context.getResources();
         XmlResourceParser parser = resources.getXml(resId);

         try {
            return a.a(resources, parser, context.getTheme());
         } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
         } finally {
            // The finally block closes the parser on success and on failure alike; any parse error
            // has already been logged and turned into null.
            parser.close();
         }
      }
   }

   private static ColorStateList getCachedColorStateList(Context context, int resId) {
      synchronized(cacheLock) {
         SparseArray<c> entries = cache.get(context);
         if(entries != null && entries.size() > 0) {
            c entry = entries.get(resId);
            if(entry != null) {
               // An entry made under a different Configuration is removed and null is returned, so
               // the caller inflates again and re-caches.
               if(entry.configuration.equals(context.getResources().getConfiguration())) {
                  return entry.colorStateList;
               }

               entries.remove(resId);
            }
         }

         return null;
      }
   }
}
