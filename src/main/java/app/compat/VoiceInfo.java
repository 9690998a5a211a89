package app.compat;

import java.util.Locale;
import java.util.Set;

/**
 * The fields of an engine voice, kept apart from the Voice class so older versions can load it.
 */
public record VoiceInfo(String name, Locale locale, int quality, int latency, boolean networkConnectionRequired, Set<String> features) {

    /**
     * Getter forms beside the record's own name() and locale() accessors.
     */
    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }
}
