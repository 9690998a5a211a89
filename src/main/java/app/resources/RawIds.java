/*
 * Holds the id of the raw texts resource, read from R.
 */
package app.resources;

import com.nortetra.dhammapada.R;

public abstract class RawIds {
    public static int texts = R.raw.texts;
}
