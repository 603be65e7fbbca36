/*
 * Turns the saved "appearance" setting into one of eleven fixed palettes, following the phone's
 * night mode when the setting is 0. A SpendTheme instance copies the chosen palette into its own
 * fields, applies the matching style resource by name, and loads a regular and a bold weight from
 * one variable font asset. Its helpers then build rounded backgrounds, ripple-wrapped clickable
 * backgrounds and system-bar colors from those fields. The static palette and preview methods read
 * the same table without an Activity, which is how the home-screen widget picks its colors.
 */
package in.wellefen.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

/** Resolved colors and typefaces for the selected appearance. */
final class SpendTheme {
    /** User-visible appearance choices. Index 0 always follows Android's current mode. */
    static final String[] NAMES = {"Follow phone", "Light", "Black", "Ocean", "Forest", "Indigo",
            "Rose", "Sand", "Slate", "Mint", "Coffee", "Ivory"};

    /** Complete surface palette for one appearance choice. */
    static final class Palette {
                /**
                 * style and drawable are resource names, not ids; they are resolved with
                 * getIdentifier at use time, so renaming a resource breaks the lookup without a
                 * compile error.
                 */
                final boolean dark; final int background, surface, ink, muted, accent, soft, line;
                final String style; final String drawable;
                public Palette(boolean dark, int background, int surface, int ink, int muted, int accent, int soft, int line, String style, String drawable) {
            this.dark = dark; this.background = background; this.surface = surface; this.ink = ink;
            this.muted = muted; this.accent = accent; this.soft = soft; this.line = line;
            this.style = style; this.drawable = drawable;
        }
    }

    /**
     * Entry i serves appearance choice i+1, so NAMES[1] "Light" maps to PALETTES[0] and NAMES[11]
     * "Ivory" to PALETTES[10]; "Follow phone" has no entry of its own.
     */
    private static final Palette[] PALETTES = {
        new Palette(false, 0xfff6f7f9, 0xffffffff, 0xff172534, 0xff606c7b, 0xff17655a, 0xffe0f1ea, 0xffe4e7ed, "AppTheme", "dialog_light"),
        new Palette(true, 0xff000000, 0xff141414, 0xfff5f7fa, 0xffa9b2be, 0xffc5f277, 0xff25301c, 0xff303034, "SpendBlack", "dialog_black"),
        new Palette(true, 0xff0c1c2c, 0xff142b40, 0xfff5f7fa, 0xffa9b2be, 0xff63dfd0, 0xff203f58, 0xff284054, "SpendOcean", "dialog_ocean"),
        new Palette(true, 0xff0b1f19, 0xff123128, 0xfff1fff7, 0xffadcabb, 0xff8de3ba, 0xff214936, 0xff345a46, "SpendForest", "dialog_forest"),
        new Palette(false, 0xfff5f3ff, 0xffffffff, 0xff29213f, 0xff6d637f, 0xff5b42c9, 0xffece6ff, 0xffddd7ee, "SpendIndigo", "dialog_indigo"),
        new Palette(false, 0xfffff5f7, 0xffffffff, 0xff422633, 0xff7b5b6a, 0xff9f2853, 0xfffce5ed, 0xffefd5df, "SpendRose", "dialog_rose"),
        new Palette(false, 0xfff7f1e5, 0xfffffbf3, 0xff3a3026, 0xff71604f, 0xff81522c, 0xfff0e1cc, 0xffe2d2bb, "SpendSand", "dialog_sand"),
        new Palette(true, 0xff151c24, 0xff202b37, 0xfff3f6fb, 0xffb0becf, 0xffa9c7e8, 0xff304158, 0xff3d4e63, "SpendSlate", "dialog_slate"),
        new Palette(false, 0xffeef8f3, 0xffffffff, 0xff1a382c, 0xff587565, 0xff196a4c, 0xffd8efe3, 0xffd0e4d8, "SpendMint", "dialog_mint"),
        new Palette(true, 0xff211a17, 0xff302722, 0xfffff6e8, 0xffc9b9a8, 0xffffb783, 0xff4a3928, 0xff514135, "SpendCoffee", "dialog_coffee"),
        new Palette(false, 0xfffcfbf7, 0xffffffff, 0xff273241, 0xff66707e, 0xff4c5c73, 0xffebedf0, 0xffdee2e8, "SpendIvory", "dialog_ivory")
    };

    final boolean dark; final int background, surface, ink, muted, accent, soft, line, danger;
    final Typeface regular, bold;
    public SpendTheme(Activity activity) {
        Palette selected = palette(activity);
        dark = selected.dark; background = selected.background; surface = selected.surface;
        ink = selected.ink; muted = selected.muted; accent = selected.accent;
        soft = selected.soft; line = selected.line;
        danger = dark ? 0xffffa69e : 0xffb3261e;
        // setTheme only affects views inflated afterwards, so construct this before the activity
        // builds its content.
        activity.setTheme(activity.getResources().getIdentifier(selected.style, "style", activity.getPackageName()));
        // Both faces come from the same font file and differ only in the weight and optical-size
        // axes (450/14 versus 750/24).
        regular = new Typeface.Builder(activity.getAssets(), "fonts/DMSans.ttf")
                .setFontVariationSettings("'wght' 450, 'opsz' 14").build();
        bold = new Typeface.Builder(activity.getAssets(), "fonts/DMSans.ttf")
                .setFontVariationSettings("'wght' 750, 'opsz' 24").build();
    }

    /** Resolves the saved preference against the current UI mode without persisting anything. */
    public static Palette palette(Context context) {
        int selected = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("appearance", 0);
        if (selected == 0) {
            boolean dark = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            // Setting 0 becomes choice 2 (Black) in night mode and choice 1 (Light) otherwise,
            // which the next line turns into PALETTES[1] or PALETTES[0].
            selected = dark ? 2 : 1;
        }
        // Out-of-range values are clamped rather than rejected: 15 gives index min(10, 14) = 10,
        // Ivory, and -3 gives index 0, Light.
        return PALETTES[Math.max(0, Math.min(PALETTES.length - 1, selected - 1))];
    }

    /** Direct preview seam: does not depend on the current OS mode or mutate preferences. */
    public static Palette preview(int concreteAppearance) {
        // Unlike palette, 0 is not treated as Follow phone here; it clamps to index 0, the Light
        // palette.
        return PALETTES[Math.max(0, Math.min(PALETTES.length - 1, concreteAppearance - 1))];
    }

    public GradientDrawable shape(int color, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(radius);
        // stroke is a color, and 0 means no outline; any other value draws a 1 px border in that
        // color.
        if (stroke != 0) drawable.setStroke(1, stroke); return drawable;
    }
    public RippleDrawable clickable(int color, float radius, int stroke) {
        // The second shape is the ripple mask, so the ripple stays inside the same rounded
        // corners; only the mask's opacity matters, not its white fill.
        return new RippleDrawable(ColorStateList.valueOf(dark ? 0x33ffffff : 0x18444ec3),
                shape(color, radius, stroke), shape(0xffffffff, radius, 0));
    }
    /** Applies the surface colors and matching system-bar icon contrast for a window. */
    public void systemBars(Activity activity) {
        // The result is unused; the call makes the window install its decor view before the colors
        // and flags below are applied.
        activity.getWindow().getDecorView();
        activity.getWindow().setStatusBarColor(background);
        activity.getWindow().setNavigationBarColor(background);
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            WindowBarHelper.Api29.prepareStatusBar(activity.getWindow());
            WindowBarHelper.Api29.prepareNavigationBar(activity.getWindow());
        }
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            // The conditional binds looser than |, so dark windows clear both light-bar flags and
            // light windows set both.
            if (controller != null) SystemBarsHelper.setBarsAppearance(controller,
                    dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else activity.getWindow().getDecorView().setSystemUiVisibility(dark ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
