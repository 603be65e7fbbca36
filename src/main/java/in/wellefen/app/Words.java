package in.wellefen.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class Words {
    public Words() {
    }

    /**
     * Positions matter: NAMES and the word list in query() are indexed by a language's position
     * here, so all three must keep the same order.
     */
    static final String[] CODES = {"en", "hi", "mr", "bn", "gu", "pa", "ta", "te", "kn", "ml", "or", "as"};

    // Each language shown in its own script, so the picker reads naturally.
    static final String[] NAMES = {
            "English", "\u0939\u093f\u0928\u094d\u0926\u0940", "\u092e\u0930\u093e\u0920\u0940",
            "\u09ac\u09be\u0982\u09b2\u09be", "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0",
            "\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40", "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd",
            "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41", "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1",
            "\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02", "\u0b13\u0b21\u0b3c\u0b3f\u0b06",
            "\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be"
    };

    // Translation tables by language code, loaded once from the assets.
    private static final Map<String, JSONObject> CACHE = new HashMap<>();

    /**
     * The active language code: the saved choice, else the device language, and English
     * when that language is not supported.
     */
    public static String code(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // An empty saved value means no choice has been made yet.
        String code = prefs.getString("language_code", "");
        if (code.isEmpty()) {
            code = Locale.getDefault().getLanguage();
        }
        // Any code not listed, including an unknown device language, falls back to "en", so
        // callers always get a member of CODES.
        return Arrays.asList(CODES).contains(code) ? code : "en";
    }

    public static Locale locale(Context context) {
        // The country is always "IN", whatever the language.
        return new Locale(code(context), "IN");
    }

    /**
     * A copy of the Context whose resources resolve in the active language.
     */
    public static Context wrap(Context context) {
        // The current configuration is copied, so setting the locale leaves the original Context's
        // resources unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale(context));
        return context.createConfigurationContext(configuration);
    }

    /**
     * The text in the active language. English, and any text without a translation, is
     * returned unchanged.
     */
    public static synchronized String t(Context context, CharSequence text) {
        if (text == null) {
            return "";
        }
        String source = text.toString();
        String code = code(context);
        // English and empty text skip the table entirely, so no asset is ever opened for "en".
        if (code.equals("en") || source.isEmpty()) {
            return source;
        }
        JSONObject table = CACHE.get(code);
        if (table == null) {
            try (InputStream in = context.getAssets().open("i18n/" + code + ".json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    bytes.write(chunk, 0, read);
                }
                table = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A missing or unreadable table means no translations.
                table = new JSONObject();
            }
            // A failed load is cached as an empty table, so the asset is not read again for that
            // language.
            CACHE.put(code, table);
        }
        // Absent keys give null here, which lets the composed phrases below be tried.
        String translated = table.optString(source, null);
        if (translated != null) {
            return translated;
        }
        if (source.startsWith("Category confirmed by you as ")) {
            // 29 is the length of "Category confirmed by you as ". For example, "Category
            // confirmed by you as Food." becomes the translated prefix, " · ", then the translated
            // "Food", with the final period dropped.
            String category = source.substring(29).replaceFirst("[.]$", "");
            return t(context, "Category confirmed by you") + " · " + t(context, category);
        }
        if (source.startsWith("Remembered rule matched ") && source.contains(" → ")) {
            // The last arrow is used, so a payee containing " → " stays whole.
            int index = source.lastIndexOf(" → ");
            // 24 is the length of "Remembered rule matched ". The payee is kept as written and
            // only the category is translated. index + 3 skips the space, arrow and space.
            String payee = source.substring(24, index);
            String category = source.substring(index + 3).replaceFirst("[.]$", "");
            return t(context, "Matched remembered rule") + " · " + payee + " → " + t(context, category);
        }
        if (source.startsWith("Forget ") && source.endsWith("?")) {
            // 7 is the length of "Forget ". For example, "Forget Acme?" yields the translated
            // phrase, " · ", then "Acme".
            String payee = source.substring(7, source.length() - 1);
            return t(context, "Forget remembered payee") + " · " + payee;
        }
        return source;
    }

    /** Translates every entry of a dialog item array, leaving the array untouched. */
    public static CharSequence[] items(Context context, CharSequence[] values) {
        // This is an identity check. Language names are already in their own scripts, so a copy is
        // returned without translation.
        if (values == NAMES) {
            return NAMES.clone();
        }
        CharSequence[] translated = new CharSequence[values.length];
        for (int index = 0; index < values.length; index++) {
            translated[index] = t(context, values[index]);
        }
        return translated;
    }

    /**
     * Rewrites a query typed in the active language into English wording: native digits,
     * translated date phrases and month names are all turned into their English forms.
     */
    public static String query(Context context, String query) {
        // Digits of any script become ASCII digits.
        String text = query;
        // Each digit is swapped for exactly one character, so i stays aligned with the text. For
        // example, a Devanagari digit seven becomes "7".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.getType(c) == Character.DECIMAL_DIGIT_NUMBER) {
                int value = Character.digit(c, 10);
                if (value >= 0) {
                    text = text.substring(0, i) + (char) ('0' + value) + text.substring(i + 1);
                }
            }
        }
        // Translations of the English date phrases are mapped back to English,
        // longest phrase first.
        List<String> terms = new ArrayList<>(Arrays.asList(
                "this month", "last month", "yesterday", "today"));
        // The month array has a 13th, empty entry, which the isEmpty checks skip.
        String[] english = new DateFormatSymbols(Locale.ENGLISH).getMonths();
        for (String month : english) {
            if (!month.isEmpty()) {
                terms.add("last " + month);
            }
        }
        terms.addAll(Arrays.asList(english));
        // Longest first, so a phrase like "last January" is replaced before its shorter part
        // "January" can break it up.
        terms.sort(Words::compareLengthDesc);
        for (String term : terms) {
            if (term.isEmpty()) {
                continue;
            }
            String localized = t(context, term);
            // An unchanged result means the language has no translation for the term, so there is
            // nothing to map back.
            if (!localized.equals(term)) {
                text = text.replace(localized, term);
            }
        }
        // Month names of the active locale become the English ones.
        String[] their = new DateFormatSymbols(locale(context)).getMonths();
        // Only the 12 real months are read, never the empty 13th entry.
        for (int i = 0; i < 12; i++) {
            if (!their[i].isEmpty()) {
                text = text.replace(their[i], english[i]);
            }
        }
        // The active language's words for "last" before an English month become "last".
        String[] previous = {"last",
                "\u092a\u093f\u091b\u0932\u0947|\u092a\u093f\u091b\u0932\u093e|\u0917\u0924|\u092c\u0940\u0924\u0947",
                "\u092e\u093e\u0917\u0940\u0932|\u0917\u0947\u0932\u094d\u092f\u093e|\u0917\u0924",
                "\u0997\u09a4|\u09aa\u09c2\u09b0\u09cd\u09ac\u09ac\u09b0\u09cd\u09a4\u09c0",
                "\u0a97\u0aaf\u0abe|\u0a97\u0aa4|\u0aaa\u0abe\u0a9b\u0ab2\u0abe",
                "\u0a2a\u0a3f\u0a1b\u0a32\u0a47|\u0a2a\u0a3f\u0a1b\u0a32\u0a3e|\u0a2a\u0a3f\u0a1b\u0a32\u0a40",
                "\u0b95\u0b9f\u0ba8\u0bcd\u0ba4|\u0bae\u0bc1\u0ba8\u0bcd\u0ba4\u0bc8\u0baf",
                "\u0c17\u0c24|\u0c15\u0c4d\u0c30\u0c3f\u0c24\u0c02",
                "\u0c95\u0cb3\u0cc6\u0ca6|\u0cb9\u0cbf\u0c82\u0ca6\u0cbf\u0ca8",
                "\u0d15\u0d34\u0d3f\u0d1e\u0d4d\u0d1e|\u0d2e\u0d41\u0d7b",
                "\u0b17\u0b24|\u0b2a\u0b42\u0b30\u0b4d\u0b2c", "\u09af\u09cb\u09f1\u09be|\u0997\u09a4"};
        // The entry is chosen by the position of the active code in CODES. English uses "last",
        // and Math.max keeps the index at 0 or above. Matching ignores case and allows zero or
        // more spaces, so a listed word followed by "March" becomes "last March".
        return text.replaceAll("(?i)(?:" + previous[Math.max(0,
                Arrays.asList(CODES).indexOf(code(context)))]
                + ")\\s*(January|February|March|April|May|June|July|August|September|October|November|December)", "last $1");
    }

    // Orders longer strings first.
    static int compareLengthDesc(String first, String second) {
        // Descending by length. List.sort is stable, so terms of equal length keep the order they
        // were added in.
        return Integer.compare(second.length(), first.length());
    }

    /**
     * The entry for the active language starts out checked.
     */
    public static void choose(InboxActivity activity) {
        SpendDialog picker = new SpendDialog(activity, false);
        picker.setTitle("Language");
        picker.setSingleChoiceItems(NAMES, Arrays.asList(CODES).indexOf(code(activity)),
                (dialog, which) -> onLanguageSelected(activity, dialog, which));
        picker.setNegativeButton("Cancel", null);
        picker.show();
    }

    static void onLanguageSelected(InboxActivity activity, DialogInterface dialog, int which) {
        // The saved choice takes effect by recreating the screen.
        activity.prefs.edit().putString("language_code", CODES[which]).apply();
        // The choice is saved first, then the dialog is dismissed, the widget
        // refreshed and the screen recreated.
        dialog.dismiss();
        SpendingWidget.update(activity);
        activity.recreate();
    }
}
