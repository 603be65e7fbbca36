/*
 * Shows in-app help as dialogs built from a table of pages, where each page has a title, body
 * text, an optional screen target and comma-separated match words. Callers open a page by index,
 * or through resolve, which picks a page by matching a title or search text against those words.
 * Page 0 adds a search box whose results filterTopics fills with topic buttons. The quick start is
 * the same page dialog in tutorial mode: it records the current step in the tutorial_page
 * preference so resumeTutorial can reopen it. Pages with a target can open that screen through
 * openTarget, and each page carries a support button.
 */
package in.wellefen.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Help pages, search, quick start, welcome and support contact. */
final class HelpCenter {
    /**
     * Title, text, target screen (opened by openTarget) and the words of dialog titles that lead
     * to the page. Page 0 is the general page; the quick start walks pages 1 to the last in order.
     */
    static final String[][] PAGES = {
            {"Help", "WelleFen records payments from bank SMS, statement files and your own entries in an encrypted ledger on this phone. Choose a topic or search.", "", ""},
            {"Inbox", "The Inbox lists this month's payments. Tap a payment to correct it. Use ‹ › for other months, tap the month for all dates, and search in plain words, e.g. plumber last March.", "Inbox", "inbox,payment period,search"},
            {"Adding and editing payments", "+ Add payment records cash or any payment without an SMS. Tap a payment to edit it, split it, see its original alert, or open Payment tools for receipts, tax tags and household shares.", "Add payment", "add payment,edit payment,split,original alert,payment tools,receipt,tax tag,household shares,share"},
            {"Spend sizes", "Spend sizes groups payments as Small, Medium and Large. Change the limits in Settings, Spend size cutoffs.", "Spend sizes", "spend size"},
            {"Payment sources", "Payment sources shows payments by UPI, card, bank account, cash and other methods.", "Payment sources", "payment source"},
            {"Budgets", "Set a monthly limit for all spending or for one category. A bar turns red when spending passes its limit. Budget alerts can notify you at 80% and 100%.", "Budgets", "budget"},
            {"Chart", "The chart shows each category's share of this month's spending.", "Chart", "chart"},
            {"Scan SMS", "Scan SMS reads bank and card alerts for the dates you choose, after you allow financial SMS processing. Unclear alerts wait in Review bank alerts, new senders in Review SMS senders.", "Scan SMS", "sms,scan,sync,sender,bank alert,live updates,payment updates"},
            {"Import a statement", "Import reads a bank or card statement as CSV, spreadsheet, PDF, photo or email, or a pasted alert. Review the rows before they are saved.", "Import", "import,statement,paste,pdf"},
            {"Planning and reports", "Tap the monthly total for the finance overview. Planning and reports holds recurring payments, expense reports as CSV or PDF, spending notifications, the weekly summary and the home screen widget.", "Planning and reports", "planning,report,finance,insight,notification,weekly,widget"},
            {"Bills and recurring payments", "Add bill reminders with a due date. Confirmed recurring payments become monthly bills. Match to a payee marks a bill paid when a matching payment arrives.", "Bills", "bill,recurring"},
            {"Accounts and cards", "Record dated balances of bank accounts and card outstanding amounts. They are snapshots, not a live bank connection.", "Accounts", "accounts and cards,account snapshot"},
            {"Household", "Add the people you pay for in Household people and choose them on payments. Shared household keeps one encrypted ledger across phones.", "Household", "household,people,shared"},
            {"Backup and restore", "An encrypted backup writes your ledger to a file protected by a password you choose. Keep the password safe: it cannot be recovered. Restoring replaces this phone's ledger.", "Backup", "backup,restore,drive,recovery"},
            {"Privacy and security", "Privacy lets you pause SMS capture, keep or erase original alert text and clear the ledger. Security offers app lock, auto-lock and screenshot protection.", "Privacy", "privacy,security,lock,pin,screenshot,clear ledger,original text"},
            {"Account and Premium", "An account keeps your membership and Drive backups. Premium adds smart rules, monthly insights, shared household and priority support.", "Premium", "premium,account,sign,coupon,membership"},
            {"Settings", "Settings groups capture, money, safety and support options, including language, categorisation and remembered payees.", "Settings", "settings,language,categoris,remembered,rule,appearance"}};

    private HelpCenter() {}

    /** Help for a section of the main screen, or for a search text. */
    public static void show(InboxActivity activity, String section) {
        // Section names and free search text go through the same longest-match resolve, and the
        // page opens outside tutorial mode.
        page(activity, resolve(activity, section), false);
    }

    /** The page whose title or words make the longest match in the title; 0 when none match. */
    public static int resolve(InboxActivity activity, String title) {
        // Lowercasing with the root locale keeps matching independent of the device language's
        // case rules.
        String text = title.toLowerCase(Locale.ROOT);
        // best and length stay 0 until a key matches, so text that matches nothing resolves to the
        // general page.
        int best = 0, length = 0;
        // Page 0 is skipped; each other page's keys are its English title, its translated title
        // and its listed words.
        for (int i = 1; i < PAGES.length; i++)
            for (String key : (PAGES[i][0] + "," + Words.t(activity, PAGES[i][0]) + "," + PAGES[i][3]).toLowerCase(Locale.ROOT).split(","))
                if (key.length() > length && text.contains(key)) { best = i; length = key.length(); }
        return best;
    }

    /**
     * In the quick start (tutorial) Next and Back walk the pages and the step is kept for
     * resumeTutorial; otherwise Back returns to the general page with its search.
     */
    public static void page(InboxActivity activity, int index, boolean tutorial) {
        String[] page = PAGES[index];
        LinearLayout box = activity.form(activity.label(page[1], 15, false));
        if (index == 0) {
            EditText search = activity.input("Search help, e.g. backup", "");
            LinearLayout topics = activity.column();
            box.addView(search);
            // The search button receives the topics column and the search field, the same two that
            // filterTopics takes.
            box.addView(activity.button("Search", new InboxDispatch(topics, activity, search, 0)));
            box.addView(topics);
            // Filling the list once with the empty field shows every topic before anything is
            // typed.
            filterTopics(topics, activity, search);
            box.addView(activity.button("Quick start", new ScreenLauncher(activity, 7)));
            // Resume appears only after a quick start has stored a step, because the key exists
            // only then.
            if (activity.prefs.contains("tutorial_page")) box.addView(activity.button("Resume quick start", new ScreenLauncher(activity, 8)));
            box.addView(activity.button("Export diagnostics", activity::exportDiagnostics));
        }
        box.addView(activity.button(index == 0 ? "Contact support" : "Ask support about this", new HelpActionRunnable(activity, page[0], 1)));
        // The step is saved as each tutorial page is shown, so resuming returns to the last page
        // reached, even if it was closed there.
        if (tutorial) activity.prefs.edit().putInt("tutorial_page", index).apply();
        SpendDialog dialog = new SpendDialog(activity, false);
        dialog.setTitle(page[0]).setView(activity.scroll(box));
        // The lambda reopens page index+1 in tutorial mode; on the last page Close takes the place
        // of Next.
        if (tutorial && index < PAGES.length - 1) dialog.setPositiveButton("Next", (next, which) -> page(activity, index + 1, true));
        else dialog.setPositiveButton("Close", null);
        // In tutorial mode Back appears from page 2 on and goes one page back, since page 1 starts
        // the quick start. Outside it, every page except 0 shows All topics, which leads to page 0
        // in normal mode.
        if (index > (tutorial ? 1 : 0)) dialog.setNegativeButton(tutorial ? "Back" : "All topics", new ClickHandler(activity, tutorial ? index - 1 : 0, tutorial));
        // Only pages with a target get this button, and page 0's target is empty. The target is
        // wrapped in a JSONObject under target, which openAction reads back.
        if (!page[2].isEmpty()) dialog.setNeutralButton("Open this screen", new ActivityChoiceClickListener(activity, new JSONObject(Map.of("target", page[2])), 1));
        dialog.show();
    }

    public static void previousPage(int index, InboxActivity activity, boolean tutorial, DialogInterface dialog, int which) {
        page(activity, index, tutorial);
    }

    public static void openAction(InboxActivity activity, JSONObject page, DialogInterface dialog, int which) {
        // optString returns an empty string rather than null for a missing key, so the switch in
        // openTarget is never given null.
        openTarget(activity, page.optString("target"));
    }

    /** Opens nothing while the app is locked, so help shown over the unlock prompt stays help. */
    public static void openTarget(InboxActivity activity, String target) {
        // The check sits here rather than on each button, so every route into a target respects
        // the lock.
        if (activity.locked) return;
        // Targets with no case here, namely Inbox, Spend sizes, Payment sources, Budgets and
        // Chart, fall through to openSection.
        switch (target) {
            case "Add payment": activity.addCash(); return;
            case "Scan SMS": activity.scanChoices(); return;
            case "Import": StatementSources.choose(activity); return;
            case "Planning and reports": FeatureScreens.menu(activity); return;
            case "Bills": AccountsBills.bills(activity); return;
            case "Accounts": AccountsBills.accounts(activity); return;
            case "Household": HouseholdScreens.show(activity); return;
            case "Backup": MembershipScreens.backups(activity); return;
            case "Privacy": PrivacyCenter.show(activity, null); return;
            case "Premium": MembershipScreens.premium(activity); return;
            case "Settings": activity.settings(); return;
            default: activity.openSection(target);
        }
    }

    /** Lists the topics whose title, words or text contain the search text; all when it is empty. */
    public static void filterTopics(LinearLayout topics, InboxActivity activity, EditText search) {
        // An empty query is contained in every string, so every topic is listed.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Clearing first makes a repeated search replace the results instead of adding to them.
        topics.removeAllViews();
        for (int i = 1; i < PAGES.length; i++)
            if ((PAGES[i][0] + "," + PAGES[i][3] + "," + PAGES[i][1] + "," + Words.t(activity, PAGES[i][0]) + "," + Words.t(activity, PAGES[i][1])).toLowerCase(Locale.ROOT).contains(query))
                topics.addView(activity.button(PAGES[i][0], new HelpActionRunnable(activity, PAGES[i][0], 2)));
        // The empty-state label is added only when no page matched.
        if (topics.getChildCount() == 0) topics.addView(activity.label("No help topic matches. Contact support below.", 14, false));
    }

    public static void quickStart(InboxActivity activity) {
        // Page 1 is the first tutorial step; page 0, the general page, is never part of the quick
        // start.
        page(activity, 1, true);
    }

    public static void resumeTutorial(InboxActivity activity) {
        // Without a saved step the quick start begins at page 1; a stored index is used as is.
        page(activity, activity.prefs.getInt("tutorial_page", 1), true);
    }

    /**
     * Runs on every unlock. First-run users were welcomed by MembershipScreens.welcome, and
     * InboxActivity.afterUnlock sets tutorial_offered_v17 for them; everyone else is offered the
     * quick start once.
     */
    public static void welcome(InboxActivity activity) {
        if (activity.prefs.getBoolean("tutorial_offered_v17", false)) return;
        // The flag is set before the dialog shows, so closing it with Later or leaving the app
        // still counts as offered.
        activity.prefs.edit().putBoolean("tutorial_offered_v17", true).apply();
        new SpendDialog(activity, false).setTitle("Welcome to WelleFen")
                .setMessage("Take the quick start to see where payments, budgets, reports and backups are. Help stays in the header.")
                .setPositiveButton("Quick start", new InboxMenuClickListener(activity, 4))
                .setNeutralButton("Language", new InboxMenuClickListener(activity, 5))
                .setNegativeButton("Later", null).show();
    }

    public static void welcomeLanguage(InboxActivity activity, DialogInterface dialog, int which) {
        Words.choose(activity);
    }

    /** Mail to support about a help page. */
    public static void feedback(InboxActivity activity, int page) {
        // The page index must lie within PAGES; only the page title goes into the mail.
        feedbackForTopic(activity, PAGES[page][0]);
    }

    public static void feedbackForTopic(InboxActivity activity, String topic) {
        try {
            // ACTION_SENDTO with a mailto URI targets mail apps only, and Uri.encode makes the
            // subject, with its middle dot and spaces, valid in the query.
            activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + BuildOptions.SUPPORT_EMAIL + "?subject=" + Uri.encode("WelleFen help · " + topic))));
        } catch (ActivityNotFoundException missing) {
            // Without a mail app the address is shown, with a button to copy it.
            new SpendDialog(activity, false).setTitle("Contact support")
                    .setRawMessage(Words.t(activity, "No email app is set up. Write to") + " " + BuildOptions.SUPPORT_EMAIL)
                    .setNeutralButton("Copy address", new InboxMenuClickListener(activity, 3))
                    .setPositiveButton("Close", null).show();
        }
    }

    public static void copySupportEmail(InboxActivity activity, DialogInterface dialog, int which) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("WelleFen support", BuildOptions.SUPPORT_EMAIL));
        activity.toast("Support address copied");
    }
}
