/*
 * Runs the app's main screen: it builds a scrolling payment list, a month navigator, section tabs
 * and many settings dialogs in code, then fills them from the ledger. Every refresh goes through
 * render, which copies the current month, person, section, filter and search onto a background
 * query thread and draws the result back on the main thread, dropping results that a newer call
 * has made stale. SMS scans, imports, backups, reports and insight refreshes run on three
 * single-thread executors and post their outcome through the main-thread handler, checking
 * isDestroyed first. App lock hides the root view and any tracked dialogs on pause or idle, then
 * asks for an app PIN or the device credential. Files picked while locked wait in pendingFile
 * until unlocking.
 */
package in.wellefen.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class InboxActivity extends Activity {
  /**
   * Request codes. SMS is the permission request code; the rest go to startActivityForResult.
   * onActivityResult handles UNLOCK itself and sends every other successful pick to handleFile,
   * which has branches for DIAGNOSTICS, RECEIPT, GST_FILE, REPORT_CSV, REPORT_PDF and FILE. Any
   * other code, BACKUP, RESTORE and CSV included, reaches writeOrRestoreBackup, where CSV is the
   * final else. Adding a new code therefore also needs a branch in handleFile, or it will be
   * handled as a CSV export.
   */
  static final int SMS = 44, FILE = 45, BACKUP = 46, RESTORE = 47, UNLOCK = 48, CSV = 49, RECEIPT = 50, REPORT_CSV = 51, REPORT_PDF = 52, GST_FILE = 53, DIAGNOSTICS = 54;
  /**
   * Filter chips for the Payment sources section, shown in this order. openSection starts that
   * section on "UPI", so that value must stay in the array for a chip to appear selected.
   */
  private static final String[] SOURCES = {"Bank account", "UPI", "Credit card", "Debit card", "Netbanking", "Bank transfer", "UPI Lite", "Cash", "Card", "Source unspecified"};
  /**
   * Copied from the theme at the start of onCreate, before any view exists. label() reads INK and
   * MUTED, so a label built earlier would get colour 0.
   */
  private int INK, MUTED, PAPER;
  /**
   * Bottom-bar items keyed by section name. Insertion order matches the bar, and renderSnapshot
   * walks this map to highlight the selected section.
   */
  private final Map<String, LinearLayout> navigation = new LinkedHashMap<>();
  /**
   * SMS scans and catch-up syncs run here. Being single-threaded, a second scan would queue; the
   * syncing flag refuses it first.
   */
  private final ExecutorService captureWorker = Executors.newSingleThreadExecutor();
  /**
   * Runs only the render snapshot query, so a long import or backup on worker never delays the
   * list refresh.
   */
  private final ExecutorService queryWorker = Executors.newSingleThreadExecutor();
  SpendTheme theme;
  SharedPreferences prefs;
  /**
   * Opened in onCreate. onDestroy closes it unless recovery mode already closed it.
   */
  Ledger ledger;
  /**
   * One ListView scrolls the whole screen: the controls sit in a non-selectable header, adapter
   * rows sit in the middle, and the budgets, chart and empty-state views go in the footer.
   */
  private ListView content;
  private PaymentListAdapter paymentAdapter;
  /**
   * heading shows the net total, status shows the entry count and sync state, and monthLabel shows
   * the period and opens the period picker when tapped.
   */
  TextView heading, status, monthLabel;
  private TextView sectionTitle;
  Spinner people;
  /**
   * list is the footer container that renderSnapshot clears and refills. filters holds the chip
   * row. render returns early while list is still null.
   */
  LinearLayout root, list, filters;
  EditText search;
  /**
   * A single shared instance, so handler.removeCallbacks in the search watcher can cancel the
   * pending refresh.
   */
  final Runnable searchRefresh = () -> render();
  /**
   * Runs imports, file writes, backups, ledger clearing and insight refreshes one at a time,
   * separate from the SMS and query threads.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Main-looper handler. Every worker result, debounce and idle timer goes through it, and
   * onDestroy removes all its callbacks at once.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * View state that drives render. onSaveInstanceState saves it and onCreate restores it.
   */
  YearMonth month = YearMonth.now();
  String person = "Household", section = "Inbox", filter = "All payments", statementSource = "Any Indian bank";
  /**
   * Id of the payment whose receipt or GST file is being picked. handleFile copies it into a local
   * before the background work starts, and it survives recreation through the saved state.
   */
  long receiptPayment;
  /**
   * authenticating is set while the PIN dialog or device credential screen is up. It stops
   * onPause, onStop and the idle timer from locking again while the user is unlocking.
   */
  boolean showAllDates, syncing, locked, resumed, authenticating;
  /**
   * The two registration flags keep registration and unregistration paired. recoveryMode makes the
   * lifecycle methods skip their normal work after a failed ledger open. consentDialogShowing
   * stops a second SMS disclosure from stacking on the first.
   */
  private boolean observerRegistered, changedRegistered, recoveryMode, consentDialogShowing;
  /**
   * If set, this is run at the start of each afterUnlock. This class never assigns it.
   */
  Runnable accountRefresh;
  /**
   * A document picked while the screen was locked, with its request code. afterUnlock replays it
   * through handleFile and clears it first, so it runs only once.
   */
  private Uri pendingFile;
  private int pendingAction;
  /**
   * Report filters chosen before the destination picker opens. The spec is encoded into saved
   * state because the picker can outlast the activity. writeExpenseReport refuses a null spec.
   */
  ExpenseReport.Spec reportSpec;
  /**
   * Weak references, so a dialog tracked here can still be garbage-collected after it closes.
   * hideFinancialDialogs hides the ones showing when the screen locks, and forgetDialog removes a
   * given dialog along with any cleared entries.
   */
  final List<WeakReference<AlertDialog>> dialogs = new ArrayList<>();
  /**
   * syncAgain rechecks resumed because it may fire after onPause. Any change under the SMS
   * provider triggers a catch-up sync.
   * Debounces content changes: each change cancels any pending syncAgain, so a burst of changes
   * leads to one sync 700 ms after the last.
   * While locked, every broadcast is ignored. A progress message only updates the status text
   * and skips the full render.
   */
  private final List<WeakReference<AlertDialog>> hiddenDialogs = new ArrayList<>(); final Runnable syncAgain = () -> syncIfResumed(this); private final ContentObserver observer = new ContentObserver(handler) { @Override public void onChange(boolean self) { handler.removeCallbacks(syncAgain); handler.postDelayed(syncAgain, 700); } }; private final BroadcastReceiver changed = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { if (locked) return; if (i.hasExtra("scan_progress")) { if (status != null) status.setText(i.getStringExtra("scan_progress")); return; } refreshPeople(); render(); } };
  /**
   * Static so the Runnable does not hold a lambda over the activity's instance fields. It passes
   * interactive=false, so a failed background catch-up is not shown as a toast.
   */
  static void syncIfResumed(InboxActivity a) { if (a.resumed) a.sync(false); }


  /**
   * The theme is created before super.onCreate. FLAG_SECURE is applied before any content is set.
   * locked starts true whenever app lock is on, so a cold start opens behind the lock.
   */
  @Override public final void onCreate(Bundle state) { theme = new SpendTheme(this); INK = theme.ink; MUTED=theme.muted; PAPER=theme.background; super.onCreate(state); theme.systemBars(this); prefs = getSharedPreferences("settings", MODE_PRIVATE); captureProtection(); locked = prefs.getBoolean("app_lock", false);
    // getReadableDatabase forces the encrypted database open here, so key or file errors show
    // before any UI exists. If the exception message mentions "key", RecoveryActivity is told
    // "key"; otherwise it is told "database". ledger stays null if the constructor itself threw.
    // recoveryMode makes onResume, onPause, onStop and onSaveInstanceState skip their normal work,
    // since search and the other views are never built.
    try { ledger = new Ledger(this); ledger.getReadableDatabase(); } catch (RuntimeException e) { recoveryMode=true; if (ledger != null) ledger.close(); String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT); startActivity(new Intent(this, RecoveryActivity.class).putExtra("reason", m.contains("key") ? "key" : "database")); finish(); return; }
    // Restores view state. The search text is restored where the field is built, and month is
    // parsed again after setup.
    if (state != null) { statementSource = state.getString("statement_source", "Any Indian bank"); receiptPayment = state.getLong("receipt_payment", 0); reportSpec = ExpenseReport.Spec.decode(state.getString("report_spec", "")); month = YearMonth.parse(state.getString("month", YearMonth.now().toString())); showAllDates = state.getBoolean("all_dates", false); person = state.getString("person", "Household"); section = state.getString("section", "Inbox"); filter = state.getString("filter", "All payments"); }
    root = column(); root.setBackgroundColor(PAPER);
    // Pads root by the system bar insets and returns them unchanged, so content never sits under
    // the status or navigation bar.
    root.setOnApplyWindowInsetsListener(InboxActivity::applyWindowInsets);
    LinearLayout header = horizontal(); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(20), dp(6), dp(16), dp(6));
    TextView title = label("WelleFen", 36, true); title.setLetterSpacing(-.045f); title.setMaxLines(1); title.setAutoSizeTextTypeUniformWithConfiguration(22, 36, 1, 2); header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    header.addView(iconButton("Appearance", 8, () -> appearance()), new LinearLayout.LayoutParams(dp(48), dp(48))); header.addView(iconButton("Help", 6, () -> HelpCenter.show(this, section)), new LinearLayout.LayoutParams(dp(48), dp(48))); header.addView(iconButton("Settings", 7, () -> settings()), new LinearLayout.LayoutParams(dp(48), dp(48))); root.addView(header);
    // The body column is a header view with isSelectable false, so taps on its controls are not
    // treated as list item clicks. content takes all height left between the top header and the
    // bottom bar (height 0, weight 1).
    LinearLayout body = column(); body.setPadding(dp(20), dp(8), dp(20), dp(20)); content = new ListView(this); content.setDivider(null); content.setBackgroundColor(PAPER); content.addHeaderView(body, null, false); content.setClipToPadding(false); content.setVerticalScrollBarEnabled(false); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout priceCard = column(); priceCard.setPadding(dp(18), dp(6), dp(18), dp(8)); priceCard.setBackground(theme.shape(theme.surface, dp(24), 0));
    // The nav row's children must stay in the order previous, label, next. renderSnapshot reaches
    // the arrows as getChildAt(0) and getChildAt(2) to disable them in all-dates mode.
    LinearLayout nav = horizontal(); nav.setGravity(Gravity.CENTER_VERTICAL); Button previous = button("‹", () -> showPreviousMonth(this)); previous.setTextSize(26); previous.setContentDescription(Words.t(this, "Previous month")); previous.setBackground(theme.clickable(theme.surface, dp(12), 0)); nav.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48))); monthLabel = label("", 16, true); monthLabel.setGravity(Gravity.CENTER); monthLabel.setOnClickListener(view -> showPeriodPicker(this, view)); nav.addView(monthLabel, new LinearLayout.LayoutParams(0, -2, 1)); Button next = button("›", () -> showNextMonth(this)); next.setTextSize(26); next.setContentDescription(Words.t(this, "Next month")); next.setBackground(theme.clickable(theme.surface, dp(12), 0)); nav.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48))); priceCard.addView(nav);
    // The heading is a fixed 48 dp tall and auto-sizes from 34 down to 22 sp, so a long total
    // shrinks instead of wrapping. The status text is capped at three lines and ends with an
    // ellipsis.
    priceCard.addView(label("Net spending", 13, false)); heading = label("", 34, true); heading.setMaxLines(1); heading.setAutoSizeTextTypeUniformWithConfiguration(22, 34, 1, 2); heading.setLetterSpacing(-.035f); heading.setOnClickListener(view -> FinanceOverview.show(this)); heading.setContentDescription(Words.t(this, "Open finance overview")); priceCard.addView(heading, new LinearLayout.LayoutParams(-1, dp(48))); status = label("", 12, false); status.setMaxLines(3); status.setEllipsize(TextUtils.TruncateAt.END); status.setOnClickListener(view -> TransactionAlerts.scanReport(this, false)); status.setContentDescription("SMS sync status. Open scan results"); priceCard.addView(status); body.addView(priceCard);
    LinearLayout account = horizontal(); account.addView(button("Account and backup", () -> MembershipScreens.account(this)), new LinearLayout.LayoutParams(0, dp(48), 1)); account.addView(button("Premium", () -> MembershipScreens.premium(this)), new LinearLayout.LayoutParams(dp(100), dp(48))); LinearLayout.LayoutParams accountP = new LinearLayout.LayoutParams(-1, -2); accountP.setMargins(0, dp(12), 0, dp(4)); body.addView(account, accountP);
    // Only a real change re-renders, so a selection that matches the current person triggers no
    // extra query.
    // The choice is stored even while locked or before the list exists, so the next render uses
    // it.
    // Rendering waits until a list is loaded and the screen is unlocked.
    LinearLayout peopleRow = horizontal(); peopleRow.setGravity(Gravity.CENTER_VERTICAL); peopleRow.setPadding(dp(2), dp(4), 0, 0); peopleRow.addView(label("Payments for", 13, false)); people = new Spinner(this); refreshPeople(); people.setBackgroundTintList(ColorStateList.valueOf(theme.muted)); people.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { String chosen = String.valueOf(parent.getItemAtPosition(position)); if (!chosen.equals(person)) { person = chosen; if (list != null && !locked) render(); } } @Override public void onNothingSelected(AdapterView<?> parent) { } }); peopleRow.addView(people, new LinearLayout.LayoutParams(0, dp(48), 1)); body.addView(peopleRow);
    // The add button's text is near-black on a dark theme and white otherwise, for contrast
    // against the accent fill. It takes a 1.25 weight against the two weight-1 action buttons.
    LinearLayout actions = horizontal(); Button add = button("+ Add payment", () -> addCash()); add.setTextColor(theme.dark ? 0xFF101324 : 0xFFFFFFFF); add.setBackground(theme.clickable(theme.accent, dp(14), 0)); actions.addView(add, new LinearLayout.LayoutParams(0, -1, 1.25f)); actions.addView(button("Scan SMS", () -> scanChoices()), actionParams()); actions.addView(button("Import", () -> StatementSources.choose(this)), actionParams()); body.addView(actions);
    // Debounces the search: each keystroke cancels the pending refresh, so the list refreshes
    // once, 250 ms after typing stops.
    // Removing before posting collapses several edits handled in one pass into a single render.
    search = input("Search all dates, e.g. plumber last March", state == null ? "" : state.getString("search", "")); search.setSingleLine(true); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { } @Override public void onTextChanged(CharSequence s, int start, int before, int count) { } @Override public void afterTextChanged(Editable s) { handler.removeCallbacks(searchRefresh); handler.postDelayed(searchRefresh, 250); } }); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.setMargins(0, dp(8), 0, dp(4)); body.addView(search, sp);
    // The list footer is added before the adapter is set, so adapter rows sit between the body
    // header and the footer.
    sectionTitle = label("Payments", 22, true); body.addView(sectionTitle); filters = horizontal(); body.addView(scrollHorizontal(filters)); list = column(); content.addFooterView(list, null, false); paymentAdapter = new PaymentListAdapter(this, theme); content.setAdapter(paymentAdapter); LinearLayout bottom = horizontal(); bottom.setPadding(dp(8), dp(8), dp(8), dp(6)); bottom.setBackground(theme.shape(theme.surface, 0f, 0));
    // Section keys and their short labels are parallel arrays. The index also picks the SpendIcon
    // shape, so all three must stay aligned.
    String[] sections = {"Inbox", "Spend sizes", "Payment sources", "Budgets", "Chart"};
    String[] labels = {"Inbox", "Sizes", "Sources", "Budgets", "Chart"};
    // Each bar item holds the icon at child 0 and the text at child 1; renderSnapshot relies on
    // those positions. On API 33 and above the ledger-changed receiver is registered not-exported,
    // so only this app's broadcasts reach it.
    for (int s = 0; s < sections.length; s++) { String name = sections[s]; LinearLayout item = column(); item.setGravity(Gravity.CENTER); item.setPadding(0, dp(6), 0, dp(6)); ImageView icon = new ImageView(this); icon.setImageDrawable(new SpendIcon(s, theme.muted, dp(22))); item.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22))); TextView text = label(labels[s], 11, true); text.setGravity(Gravity.CENTER); text.setPadding(0,dp(4),0,0); item.addView(text); item.setContentDescription(Words.t(this, name)); item.setFocusable(true); item.setOnClickListener(view -> openSection(name)); navigation.put(name, item); bottom.addView(item, new LinearLayout.LayoutParams(0, -2, 1)); } root.addView(bottom); setContentView(root); root.requestApplyInsets(); theme.systemBars(this); if (Build.VERSION.SDK_INT >= 33) registerReceiver(changed, new IntentFilter("in.wellefen.app.LEDGER_CHANGED"), RECEIVER_NOT_EXPORTED); else registerReceiver(changed, new IntentFilter("in.wellefen.app.LEDGER_CHANGED")); changedRegistered=true;
    // Reads the month again from saved state after the views are built, with the current month as
    // fallback.
    if (state != null) month = YearMonth.parse(state.getString("month", YearMonth.now().toString()));
    // render returns at once when locked; afterUnlock renders again once the lock is cleared.
    render(); }
  static WindowInsets applyWindowInsets(View v, WindowInsets insets) { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }
  /**
   * Month arithmetic on YearMonth wraps years, so going back from January gives December of the
   * year before.
   */
  static void showPreviousMonth(InboxActivity a) { a.month = a.month.minusMonths(1); a.render(); }
  static void showNextMonth(InboxActivity a) { a.month = a.month.plusMonths(1); a.render(); }
  static void showPeriodPicker(InboxActivity a, View view) { SpendDialog period = new SpendDialog(a, true); period.setTitle("Payment period"); period.setItems(new String[]{"This month", "All dates"}, (dialog, which) -> onPeriodChosen(a, dialog, which)); period.show(); }
  /**
   * which 0 is "This month" and 1 is "All dates". Both choices reset month to the current month,
   * so returning from all dates always lands on today's month.
   */
  static void onPeriodChosen(InboxActivity a, DialogInterface dialog, int which) { a.showAllDates = which == 1; a.month = YearMonth.now(); a.render(); }
  /**
   * setIntent makes afterUnlock read the new payment_id, destination or share extras. When paused
   * or locked it does nothing now, and onResume or the unlock path processes the same intent
   * later.
   */
  @Override public final void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (resumed && !locked) afterUnlock(); }
  /**
   * Asks for unlock only when app lock is on and the screen is locked; in every other case the
   * screen is treated as unlocked and afterUnlock runs.
   */
  @Override public final void onResume() { super.onResume(); if (recoveryMode) return; resumed=true; if (prefs.getBoolean("app_lock", false) && locked) unlock(); else afterUnlock(); }
  /**
   * Shows root again and re-shows the dialogs hidden at lock time, then clears that list so they
   * are not shown again on the next unlock. captureProtection is re-applied because settings may
   * have changed.
   */
  private void afterUnlock() { if (accountRefresh != null) accountRefresh.run(); root.setVisibility(View.VISIBLE); for (WeakReference<AlertDialog> reference : hiddenDialogs) { AlertDialog dialog = reference.get(); if (dialog != null) dialog.show(); } hiddenDialogs.clear(); captureProtection();
    // Marks the tutorial as offered before showing the welcome, which appears until the membership
    // prefs record "welcomed".
    if (!getSharedPreferences("membership", MODE_PRIVATE).getBoolean("welcomed", false)) { getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("tutorial_offered_v17", true).apply(); MembershipScreens.welcome(this); }
    // Each extra is removed after it is read, so a payment or destination opens only once even
    // though afterUnlock runs on every resume. A destination value not listed here only sets
    // section to Budgets, and the render below shows it. The observer and catch-up sync start only
    // when capture is enabled and READ_SMS is granted.
    CloudBackupJob.schedule(this); CloudBackupJob.changed(this); armIdle(); if (getIntent().hasExtra("payment_id")) { long openId = getIntent().getLongExtra("payment_id", 0); getIntent().removeExtra("payment_id"); openPayment(openId); } if (getIntent().hasExtra("destination")) { String destination = getIntent().getStringExtra("destination"); getIntent().removeExtra("destination"); if ("Weekly summary".equals(destination)) FeatureScreens.weekly(this); else if ("Bills".equals(destination)) AccountsBills.bills(this); else if ("Add payment".equals(destination)) addCash(); else if ("Scan SMS".equals(destination)) scanChoices(); else if ("Inbox".equals(destination)) openSection("Inbox"); else if ("Finance overview".equals(destination)) FinanceOverview.show(this); else if ("Import".equals(destination)) StatementSources.choose(this); else section = "Budgets"; } BillReminderJob.schedule(this); render(); if (CaptureControl.consented(this) || checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) HelpCenter.welcome(this); if (CaptureControl.enabled(this) && checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) { if (!observerRegistered) { getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer); observerRegistered=true; } SmsSyncJob.schedule(this); sync(false); }
    // Permission granted without recorded consent shows the disclosure, and sync resumes only
    // after acceptance. A share intent is swapped for an empty Intent, so a later resume does not
    // import it again. A shared file stream wins over shared text.
    if (!CaptureControl.consented(this) && checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) showSmsDisclosure(() -> resumeSmsSync(this)); if (Intent.ACTION_SEND.equals(getIntent().getAction())) { Intent intent = getIntent(); setIntent(new Intent()); Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM); if (stream != null) readImport(stream); else { CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT); if (text != null) previewText(text.toString()); } } if (pendingFile != null) { int action = pendingAction; Uri file = pendingFile; pendingFile = null; handleFile(action, file); }
  }
  /**
   * Called after consent is accepted; sync(false) still checks permission, capture state and any
   * pending manual range.
   */
  static void resumeSmsSync(InboxActivity a) { SmsSyncJob.schedule(a); a.sync(false); }
  /**
   * In recovery mode the views were never built, so only the default state is saved. report_spec
   * is written only when a spec exists, and onCreate then decodes the default "".
   */
  @Override public final void onSaveInstanceState(Bundle state) { if (recoveryMode) { super.onSaveInstanceState(state); return; } state.putBoolean("all_dates", showAllDates); state.putString("month", month.toString()); state.putString("statement_source", statementSource); state.putLong("receipt_payment", receiptPayment); if (reportSpec != null) state.putString("report_spec", reportSpec.encode()); state.putString("person", person); state.putString("section", section); state.putString("filter", filter); state.putString("search", search.getText().toString()); super.onSaveInstanceState(state); }
  /**
   * Locks on stop unless a credential screen is up, because launching that screen stops this
   * activity too.
   */
  @Override public final void onStop() { if (!recoveryMode && prefs.getBoolean("app_lock", false) && !authenticating) { locked = true; root.setVisibility(View.INVISIBLE); } super.onStop(); }
  @Override public final void onUserInteraction() { super.onUserInteraction(); armIdle(); }
  /**
   * Re-arms the idle lock from scratch, so only inactivity counts. It posts only while resumed,
   * unlocked and with app lock on. The default 60 seconds becomes 60,000 ms; choosing 5 minutes
   * stores 300, giving 300,000 ms.
   */
  public final void armIdle() { handler.removeCallbacks(idleLock); if (prefs != null && resumed && !locked && prefs.getBoolean("app_lock", false)) handler.postDelayed(idleLock, prefs.getLong("idle_seconds", 60) * 1000L); }
  /**
   * Screenshot protection defaults to on when the preference is absent.
   */
  private void captureProtection() { if (prefs.getBoolean("screenshot_protection", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); }
  private final Runnable idleLock = () -> lockIfAppLocked(this);
  /**
   * Hides tracked dialogs before locking so financial details are not left on screen behind the
   * prompt, then starts the unlock prompt at once.
   */
  static void lockIfAppLocked(InboxActivity a) { if (a.resumed && !a.authenticating && a.prefs.getBoolean("app_lock", false)) { a.hideFinancialDialogs(); a.locked = true; a.unlock(); } }
  /**
   * The generation is bumped before the queryRunning check, so a call during a running query only
   * marks it stale. Example: query 5 is running and two more calls raise the generation to 7; when
   * 5 returns, 5≠7, so render runs again with the latest state. Fields are copied into locals on
   * the main thread so the worker reads a consistent set. A non-empty search or showAllDates makes
   * the query span all dates. Cutoffs default to 50,000 and 200,000 paise.
   */
  final void render() { if (list == null || locked || isDestroyed()) return; int generation = ++renderGeneration; if (queryRunning) return; queryRunning = true; YearMonth selectedMonth = month; String selectedPerson = person, selectedSection = section, selectedFilter = filter; String query = search.getText().toString().trim().toLowerCase(Locale.ROOT); String translatedQuery = Words.query(this, query); boolean recall = showAllDates; long medium = prefs.getLong("medium_start", 50_000L), large = prefs.getLong("large_start", 200_000L);
    // Reads through the application context, so the query does not depend on the activity's
    // lifetime. Any RuntimeException turns into onRenderFailed instead of crashing the worker.
    queryWorker.execute(() -> { try { LedgerSnapshot.Selection selection = LedgerSnapshot.select(LedgerSnapshot.read(getApplicationContext()), selectedMonth, selectedPerson, selectedSection, selectedFilter, translatedQuery, !query.isEmpty() || recall, medium, large); handler.post(() -> onRenderSnapshotReady(this, generation, selection, query)); } catch (RuntimeException e) { handler.post(() -> onRenderFailed(this, generation)); } });
  }
  /**
   * queryRunning is cleared before the destroyed and locked checks, so the next render can start.
   * A stale result is dropped and a fresh query starts, which is why only the newest generation
   * ever reaches the screen.
   */
  static void onRenderSnapshotReady(InboxActivity a, int generation, LedgerSnapshot.Selection selection, String query) { a.queryRunning = false; if (a.isDestroyed() || a.locked) return; if (generation == a.renderGeneration) a.renderSnapshot(selection, query); else a.render(); }
  /**
   * Only a failure of the newest query shows a toast, so a stale failure stays silent.
   */
  static void onRenderFailed(InboxActivity a, int generation) { a.queryRunning = false; if (!a.isDestroyed() && generation == a.renderGeneration) a.toast("Could not refresh payments. Retry or open Help for diagnostics."); }
  /**
   * Touched only on the main thread, by render and by the handler posts above, so no
   * synchronization is needed.
   */
  private int renderGeneration; private boolean queryRunning;
  private void renderSnapshot(LedgerSnapshot.Selection selection, String query) {
    // Each render restarts a 600 ms timer, so rapid renders cause one insight refresh.
    handler.removeCallbacks(refreshInsights); handler.postDelayed(refreshInsights, 600);
    List<PaymentRow> rows = selection.visible;
    // In all-dates mode the month arrows are disabled and dimmed to 30% alpha. The search field is
    // hidden in Budgets and Chart, which do not filter by search.
    boolean dateRecall = selection.recallActive; search.setVisibility(section.equals("Budgets") || section.equals("Chart") ? View.GONE : View.VISIBLE); LinearLayout nav = (LinearLayout) monthLabel.getParent(); nav.getChildAt(0).setEnabled(!dateRecall); nav.getChildAt(2).setEnabled(!dateRecall); nav.getChildAt(0).setAlpha(dateRecall ? .3f : 1); nav.getChildAt(2).setAlpha(dateRecall ? .3f : 1); long total = selection.sum; Map<String, Long> by = selection.categories; long medium = prefs.getLong("medium_start", 50_000), large = prefs.getLong("large_start", 200_000);
    // The label text follows the snapshot's recallActive flag, not showAllDates, so a search also
    // shows the all-dates label. The month name is formatted in the app's chosen locale.
    monthLabel.setText(dateRecall ? Words.t(this, query.isEmpty() ? "All dates" : "Search results · all dates") : month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Words.locale(this)))); heading.setText(money(total)); heading.setContentDescription(money(total) + ", " + Words.t(this, "Net spending") + ", " + Words.t(this, "Open finance overview")); sectionTitle.setText(Words.t(this, section)); sectionTitle.setVisibility(section.equals("Inbox") ? View.GONE : View.VISIBLE);
    for (Map.Entry<String, LinearLayout> entry : navigation.entrySet()) { boolean selected = entry.getKey().equals(section); LinearLayout item = entry.getValue(); item.setBackground(theme.clickable(selected ? theme.soft : theme.surface, dp(16), 0)); ((ImageView) item.getChildAt(0)).setColorFilter(selected ? theme.accent : theme.muted); ((TextView) item.getChildAt(1)).setTextColor(selected ? theme.accent : theme.muted); item.setSelected(selected); }
    // sync_v14 holds the last completed sync time in epoch milliseconds; 0 means no sync has
    // completed.
    long scanned = prefs.getLong("sync_v14", 0); String syncLabel = syncing ? Words.t(this, "Syncing SMS…") : scanned == 0 ? Words.t(this, "No completed SMS sync") : Words.t(this, "Last SMS sync") + " · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Words.locale(this)).format(new Date(scanned));
    // Only when not syncing: missing consent, paused capture and missing READ_SMS each replace the
    // label, with consent checked first. Missing RECEIVE_SMS, unknown senders, waiting alerts and
    // scan errors are appended. A scan_result starting "SMS sync unavailable" overrides
    // everything.
    if (!syncing) { if (!CaptureControl.consented(this)) syncLabel = "SMS consent needed · Tap Scan SMS"; else if (prefs.getBoolean("sms_capture_paused", false)) syncLabel = "SMS capture paused · Tap Scan SMS to resume"; else if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) syncLabel = "SMS access is off · Tap Scan SMS to enable"; else if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) syncLabel += " · Live SMS access is off"; Set<String> senders = prefs.getStringSet("unknown_sms_headers", Collections.emptySet()); if (!senders.isEmpty()) syncLabel += " · " + senders.size() + " senders need review"; int readyAlerts = SmsReview.count(ledger); if (readyAlerts > 0) syncLabel += " · " + readyAlerts + " alerts await review"; if (prefs.getInt("scan_errors", 0) > 0) syncLabel += " · Scan has errors"; if (prefs.getString("scan_result", "").startsWith("SMS sync unavailable")) syncLabel = prefs.getString("scan_result", ""); }
    // Live scan progress wins only if it was written in the last 120,000 ms, so a crashed scan
    // that left scan_running set does not pin an old message. "Me" and "Household" are translated;
    // member names are shown as entered.
    if (prefs.getBoolean("scan_running", false) && System.currentTimeMillis() - prefs.getLong("scan_progress_at", 0) < 120_000) syncLabel = prefs.getString("scan_progress", syncLabel); status.setText(Words.t(this, "Entries") + " · " + rows.size() + " · " + (person.equals("Me") || person.equals("Household") ? Words.t(this, person) : person) + "\n" + syncLabel); filters.removeAllViews();
    // Budgets and Chart get an empty array, so no chips are drawn for them.
    String[] chips = section.equals("Inbox") ? new String[]{"All payments", "Needs review", "Imported / manual"} : section.equals("Spend sizes") ? new String[]{"Small", "Medium", "Large"} : section.equals("Payment sources") ? SOURCES : new String[]{};
    // The selected chip gets the accent text, a soft fill and no border; the others get muted text
    // and a line border.
    for (String chip : chips) { Button button = button(chip, () -> onFilterChanged(this, chip)); boolean selected = filter.equals(chip); button.setTextColor(selected ? theme.accent : MUTED); button.setBackground(theme.clickable(selected ? theme.soft : theme.surface, dp(20), selected ? 0 : theme.line)); button.setSelected(selected); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(48)); p.setMargins(0,dp(4),dp(8),dp(8)); filters.addView(button,p); }
    // Shows the range for the active size chip. With default cutoffs, Small reads "Under" ₹500,
    // Medium ₹500–₹2,000, and any other filter "Above" ₹2,000.
    list.removeAllViews(); if (section.equals("Spend sizes")) list.addView(label(filter.equals("Small") ? Words.t(this, "Under") + " " + money(medium) : filter.equals("Medium") ? money(medium) + "–" + money(large) : Words.t(this, "Above") + " " + money(large), 14, false));
    // The adapter is emptied so no payment rows show above the budget panels, and the method
    // returns before the empty-state text.
    if (section.equals("Budgets")) { paymentAdapter.submit(Collections.emptyList()); showBudgets(by, total); return; }
    if (section.equals("Chart")) { paymentAdapter.submit(Collections.emptyList()); showChart(by, total); return; }
    if (rows.isEmpty()) list.addView(label(dateRecall ? "No matching payments. Try another payee, date, amount or purpose." : "No matching payments for this month", 16, false));
    // Recurring suggestions appear only in the month view of the Inbox, not in all-dates or search
    // results.
    if (section.equals("Inbox") && !dateRecall) { List<?> pending = FeatureScreens.suggestions(this); if (!pending.isEmpty()) list.addView(button("Review " + pending.size() + " recurring payment suggestions", () -> FeatureScreens.recurring(this))); }
    paymentAdapter.submit(rows);
  }
  /**
   * Keeps section and other state, changing only the filter before redrawing.
   */
  static void onFilterChanged(InboxActivity a, String chip) { a.filter = chip; a.render(); }
  /**
   * The decor visibility check skips dialogs that are already hidden. Calling this from both the
   * idle lock and onPause therefore does not add a dialog to hiddenDialogs twice. Hidden dialogs
   * keep their state for afterUnlock to show again.
   */
  private void hideFinancialDialogs() { for (WeakReference<AlertDialog> reference : dialogs) { AlertDialog dialog = reference.get(); if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE) { dialog.hide(); hiddenDialogs.add(reference); } } }
  private final Runnable refreshInsights = () -> queueBackgroundWork(this);
  /**
   * Skipped once destroyed, since onDestroy has shut down worker.
   */
  static void queueBackgroundWork(InboxActivity a) { if (!a.isDestroyed()) a.worker.execute(() -> refreshLocalInsights(a)); }
  /**
   * Insight failures are only logged, so a bad refresh never interrupts the screen.
   */
  static void refreshLocalInsights(InboxActivity a) { try { Insights.refresh(a.getApplicationContext()); } catch (RuntimeException e) { Log.w("WelleFen", "Could not refresh local insights", e); } }
  /**
   * Both paths set authenticating before showing the prompt. The PIN dialog cannot be cancelled,
   * and Close finishes the activity. The positive listener is attached after show(), replacing the
   * default, so a wrong PIN keeps the dialog open. Without an app PIN it uses the device
   * credential; a null intent means no secure screen lock, so the app exits with a toast instead
   * of staying open unlocked.
   */
  private void unlock() { if (authenticating) return; root.setVisibility(View.INVISIBLE); if (prefs.contains("app_pin")) { authenticating=true; TextView pin = input("App PIN", ""); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); AlertDialog dialog = new SpendDialog(this, true).setTitle("Unlock WelleFen").setView(form(pin)).setNegativeButton("Close", (closed, which) -> finish()).setPositiveButton("Unlock", null).create(); dialog.setCancelable(false); dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> verifyPinAndUnlock(this, pin, dialog, view)); return; } KeyguardManager manager = getSystemService(KeyguardManager.class); Intent intent = manager.createConfirmDeviceCredentialIntent("Unlock WelleFen", "Use your device PIN, pattern or password"); if (intent == null) { toast("Set a device screen lock to use app lock."); finish(); return; } authenticating=true; startActivityForResult(intent, UNLOCK); }
  /**
   * Any exception from verification, such as a keystore error, is shown as the field error and
   * leaves the screen locked.
   */
  static void verifyPinAndUnlock(InboxActivity a, TextView pin, AlertDialog dialog, View view) { try { if (AppPin.verify(a, pin.getText().toString())) { dialog.dismiss(); a.authenticating=false; a.locked = false; a.afterUnlock(); } else pin.setError("Incorrect PIN"); } catch (Exception error) { pin.setError(error.getMessage()); } }

  /**
   * Pending idle-lock and catch-up callbacks are cancelled so they cannot fire in the background.
   * The SMS observer is unregistered here and registered again in afterUnlock or after a
   * permission grant.
   */
  @Override public final void onPause() { if (recoveryMode) { super.onPause(); return; } resumed=false; handler.removeCallbacks(idleLock); handler.removeCallbacks(syncAgain); if (prefs.getBoolean("app_lock", false) && !authenticating) { locked=true; root.setVisibility(View.INVISIBLE); hideFinancialDialogs(); } if (observerRegistered) { getContentResolver().unregisterContentObserver(observer); observerRegistered=false; } super.onPause(); }
  /**
   * Only READ_SMS decides the outcome; a denied RECEIVE_SMS still allows scanning. A waiting range
   * resumes; otherwise the range chooser opens. A denial drops the waiting range.
   */
  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { super.onRequestPermissionsResult(requestCode, permissions, results); if (requestCode != SMS) return;
    // Grant path: registers the observer unless already registered and schedules background sync,
    // then resumes any waiting range or asks for one.
    if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) { if (!observerRegistered) { getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer); observerRegistered=true; } SmsSyncJob.schedule(this); if (prefs.contains("pending_scan_from")) resumePendingScan(); else showScanDates(); }
    else { clearPendingScan(); toast("SMS access is off. File import and cash entry remain available."); } }

  /**
   * Entry 0 opens the account screen directly; the rest map to settingsGroup(which - 1).
   */
  public final void settings() { new SpendDialog(this, true).setTitle("Settings").setItems(new String[]{"Account and backup", "Capture and imports", "Money and household", "Safety and backup", "App and support"}, (dialog, which) -> onSettingsChoice(this, dialog, which)).show(); }
  /**
   * Example: "Safety and backup" is item 3, which opens group 2.
   */
  static void onSettingsChoice(InboxActivity a, DialogInterface dialog, int which) { if (which == 0) MembershipScreens.account(a); else a.settingsGroup(which - 1); }
  /**
   * Unknown section names fall back to Inbox, and "settings" opens the menu instead. Each switch
   * resets the filter: Small for sizes, UPI for sources, All payments otherwise. The list is
   * scrolled back to the top.
   */
  public final void openSection(String requested) { if (requested.equals("settings")) { settings(); return; } String safe = Arrays.asList("Inbox", "Spend sizes", "Payment sources", "Budgets", "Chart").contains(requested) ? requested : "Inbox"; section = safe; filter = section.equals("Spend sizes") ? "Small" : section.equals("Payment sources") ? "UPI" : "All payments"; render(); content.setSelection(0); }
  /**
   * Each group lists indexes into the all array. Example: group 2 is {7,16,17,18,21,22}, showing
   * Security, App lock, Encrypted backup, Restore encrypted backup, Privacy and Clear ledger. The
   * dialog title array must follow the same group order.
   */
  private void settingsGroup(int group) { int[][] groups = {{3,4,20}, {5,6,9,10,11,12,13,14,15,19}, {7,16,17,18,21,22}, {0,1,2,8}}; int[] visible = groups[group]; String[] all = {"Language", "Help and tutorial", "Contact support", "Live updates and notifications", "Import a statement", "Finance overview", "Planning and reports", "Security", "Appearance", "Accounts and cards", "Bills and reminders", "Household people", "Remembered payees", "Monthly budgets", "Spend size cutoffs", "Categorisation", "App lock", "Encrypted backup", "Restore encrypted backup", "Export CSV", "Sync and coverage", "Privacy", "Clear ledger"}; String[] labels = new String[visible.length]; for (int i = 0; i < visible.length; i++) labels[i] = all[visible[i]]; new SpendDialog(this, true).setTitle(new String[]{"Capture and imports", "Money and household", "Safety and backup", "App and support"}[group]).setItems(labels, (dialog, choice) -> onSettingsGroupChoice(this, visible, dialog, choice)).show(); }
  /**
   * The chosen row is mapped back through visible to its index in the full list, so each branch
   * number must match the position in the all array of settingsGroup. The final else covers index
   * 22, Clear ledger.
   */
  static void onSettingsGroupChoice(InboxActivity a, int[] visible, DialogInterface dialog, int choice) { int action = visible[choice]; if (action == 0) Words.choose(a); else if (action == 1) HelpCenter.show(a, a.section); else if (action == 2) HelpCenter.feedback(a, 0); else if (action == 3) TransactionAlerts.settings(a); else if (action == 4) StatementSources.choose(a); else if (action == 5) FinanceOverview.show(a); else if (action == 6) FeatureScreens.menu(a); else if (action == 7) a.security(); else if (action == 8) a.appearance(); else if (action == 9) AccountsBills.accounts(a); else if (action == 10) AccountsBills.bills(a); else if (action == 11) a.membersDialog(); else if (action == 12) a.rulesDialog(); else if (action == 13) { a.section="Budgets"; a.render(); } else if (action == 14) a.cutoffs(); else if (action == 15) new SpendDialog(a, true).setTitle("Categorisation").setItems(new String[]{"Ask when unsure", "Automatic", "Review every payment"}, (dialog2, mode) -> onCategorisationChosen(a, dialog2, mode)).show(); else if (action == 16) a.toggleLock(); else if (action == 17) a.backupPrompt(false); else if (action == 18) a.backupPrompt(true); else if (action == 19) a.pick(CSV, true, "text/csv", "WelleFen-transactions.csv"); else if (action == 20) a.coverage(); else if (action == 21) PrivacyCenter.show(a, null); else a.clearLedgerDialog(); }
  /**
   * The index follows the order of the three shown mode names.
   */
  static void onCategorisationChosen(InboxActivity a, DialogInterface dialog, int mode) { a.ledger.setMode(new String[]{"Ask when unsure", "Automatic", "Review every payment"}[mode]); }
  public final void security() { new SpendDialog(this, true).setTitle("Security").setItems(new String[]{"App lock", "Auto-lock timeout", "Screenshot protection"}, (dialog, which) -> onSecurityChoice(this, dialog, which)).show(); }
  /**
   * 0 toggles the lock, 1 opens timeouts, and any other index opens screenshot protection. The
   * single-choice list pre-selects the stored setting.
   */
  static void onSecurityChoice(InboxActivity a, DialogInterface dialog, int which) { if (which == 0 ) a.toggleLock(); else if (which == 1) new SpendDialog(a, true).setTitle("Idle timeout · requires App lock").setItems(new String[]{"30 seconds", "1 minute", "5 minutes", "15 minutes"}, (d,i)->onIdleTimeoutChosen(a, d, i)).show(); else new SpendDialog(a, true).setTitle("Screenshot protection").setSingleChoiceItems(new String[]{"Protected", "Allow screenshots"}, a.prefs.getBoolean("screenshot_protection", true)?0:1, (d,i)->onScreenshotChoice(a, d, i)).show(); }
  /**
   * Index to seconds: 30, 60, 300 or 900. armIdle restarts the timer so the new length applies at
   * once.
   */
  static void onIdleTimeoutChosen(InboxActivity a, DialogInterface d, int i) { a.prefs.edit().putLong("idle_seconds", new long[]{30,60,300,900}[i]).apply(); a.armIdle(); }
  /**
   * Index 0 means protected. The window flag changes at once, not on the next resume.
   */
  static void onScreenshotChoice(InboxActivity a, DialogInterface d, int i) { a.prefs.edit().putBoolean("screenshot_protection", i==0).apply(); a.captureProtection(); d.dismiss(); }
  /**
   * Setting a new adapter may fire onItemSelected; the listener ignores it when the entry equals
   * person. A person no longer listed falls back to index 0, which is Household.
   */
  private void refreshPeople() { if (people == null) return; List<String> items = memberNames(true); people.setAdapter(spinnerAdapter(items.toArray(new String[0]), false)); people.setSelection(Math.max(0, items.indexOf(person))); }
  /**
   * Household is added first only when includeAll is set; member names come from cursor column 0.
   * The try-with-resources closes the cursor.
   */
  public final List<String> memberNames(boolean includeAll) { ArrayList<String> items = new ArrayList<>(); if (includeAll) items.add("Household"); try (Cursor c = ledger.members()) { while (c.moveToNext()) items.add(c.getString(0)); } return items; }
  private void membersDialog() { EditText person = input("Person's name", ""); validDialog("Household people", form(label(String.join(", ", memberNames(false)), 14, false), person), "Add", () -> saveHouseholdMember(person, this)); }
  /**
   * The exception message appears as a toast through runValidDialogAction and keeps the dialog
   * open. Names that are blank, equal to Household or longer than 80 characters are refused.
   */
  static void saveHouseholdMember(EditText person, InboxActivity a) { String name = person.getText().toString().trim(); if (name.isEmpty() || name.equals("Household") || name.length() > 80) throw new IllegalArgumentException("Enter a person's name"); a.ledger.addMember(name); a.refreshPeople(); a.render(); }
  /**
   * payees and labels fill in step, so the tapped index finds the raw payee name.
   */
  private void rulesDialog() { List<String> payees = new ArrayList<>(), labels = new ArrayList<>(); try (Cursor c = ledger.rules()) { while (c.moveToNext()) { payees.add(c.getString(0)); labels.add(c.getString(0) + " · " + c.getString(1)); } } if (payees.isEmpty()) { toast("No remembered payees yet"); return; } new SpendDialog(this, true).setTitle("Remembered payees").setItems(labels.toArray(new String[0]), (dialog, which) -> onRememberedPayeeClick(this, payees, dialog, which)).show(); }
  /**
   * Forgetting removes only the rule; the confirmation text says saved payments stay.
   */
  static void onRememberedPayeeClick(InboxActivity a, List<String> payees, DialogInterface dialog, int which) { new SpendDialog(a, true).setTitle("Forget " + payees.get(which) + "?").setMessage("Saved payments remain in your ledger.").setNegativeButton("Cancel", null).setPositiveButton("Forget", (confirm, button) -> a.ledger.deleteRule(payees.get(which))).show(); }
  /**
   * Stored cutoffs are in paise and shown as rupees; 50,000 paise is prefilled as "500.00".
   */
  private void cutoffs() { EditText medium = input("Medium starts (₹)", plain(prefs.getLong("medium_start", 50_000))), large = input("Large above (₹)", plain(prefs.getLong("large_start", 200_000))); validDialog("Spend size cutoffs", form(medium, large), "Save", () -> saveSpendCutoffs(medium, large, this)); }
  /**
   * Both values go through amount(), so each must be positive. Large must be strictly above
   * Medium; equal values are refused.
   */
  static void saveSpendCutoffs(EditText medium, EditText large, InboxActivity a) { long m=paise(medium), l=paise(large); if (l <= m) throw new IllegalArgumentException("Large cutoff must exceed Medium"); a.prefs.edit().putLong("medium_start", m).putLong("large_start", l).apply(); a.render(); }
  void budgetDialog() { ArrayList<String> names = new ArrayList<>(); names.add("All categories"); names.addAll(Arrays.asList(AlertParser.CATEGORIES)); Spinner category = choices(names.toArray(new String[0]), "All categories"); EditText amount = input("Monthly limit (₹)", ""); validDialog("Monthly budget", form(category, amount), "Save", () -> saveBudget(this, category, amount)); }
  /**
   * The budget row is keyed by the chosen category, or "All categories" for a total limit.
   */
  static void saveBudget(InboxActivity a, Spinner category, EditText amount) { a.ledger.setBudget(category.getSelectedItem().toString(), paise(amount)); a.render(); }
  /**
   * The "All categories" row compares against the month total, and every other row against that
   * category's spend, 0 if none. Example: cap 500,000 and value 620,000 paise gives a share of
   * 1.24, the bar clamps to full, and the warning shows ₹1,200 over. A zero cap draws an empty
   * bar.
   */
  private void showBudgets(Map<String, Long> spend, long totalSpend) { list.addView(button("Set monthly budget", () -> budgetDialog())); list.addView(label(Words.t(this, "Monthly limits") + " · " + (person.equals("Me") || person.equals("Household") ? Words.t(this, person) : person), 13, false)); boolean any = false; try (Cursor c = ledger.budgets()) { while (c.moveToNext()) { any = true; String category = c.getString(0); long cap = c.getLong(1), value = category.equals("All categories") ? totalSpend : spend.getOrDefault(category, 0L); LinearLayout row = reportPanel(); row.addView(label(category, 17, true)); row.addView(label(money(value) + " / " + money(cap), 14, false)); row.addView(reportBar(cap == 0 ? 0 : (double) value / cap, value > cap ? theme.danger : theme.accent)); if (value > cap) { TextView warning = label(Words.t(this, "Over budget by") + " " + money(value - cap), 13, true); warning.setTextColor(theme.danger); row.addView(warning); } list.addView(row); } } if (!any) list.addView(label("Set a total limit or a category limit.", 15, false)); }
  /**
   * Rows are sorted by amount, largest first. Example: total 10,000 and a category at 2,500 gives
   * share 0.25, shown as 25%. A zero total gives 0% rather than dividing by zero.
   */
  private void showChart(Map<String, Long> spend, long totalSpend) { if (spend.isEmpty()) list.addView(label("No spending to chart this month", 15, false)); List<Map.Entry<String, Long>> rows = new ArrayList<>(spend.entrySet()); rows.sort(InboxActivity::compareByAmountDesc); for (Map.Entry<String, Long> entry : rows) { LinearLayout row = reportPanel(); LinearLayout top = horizontal(); top.setGravity(Gravity.CENTER_VERTICAL); TextView name = label(entry.getKey(), 15, true); top.addView(name, new LinearLayout.LayoutParams(0, -2, 1)); top.addView(label(money(entry.getValue()), 15, true)); row.addView(top); double share = totalSpend == 0 ? 0 : (double) entry.getValue() / totalSpend; row.addView(reportBar(share, theme.accent)); row.addView(label(Math.round(share * 100) + "% · " + Words.t(this, "Monthly spending"), 12, false)); list.addView(row); } list.addView(label("Matched refunds reduce their original payment's month and category.", 12, false)); }
  /**
   * b is compared before a to give descending order.
   */
  static int compareByAmountDesc(Map.Entry<String, Long> a, Map.Entry<String, Long> b) { return Long.compare(b.getValue(), a.getValue()); }
  private LinearLayout reportPanel() { LinearLayout row = column(); row.setPadding(dp(16), dp(14), dp(16), dp(14)); row.setBackground(theme.shape(theme.surface, dp(18), 0)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(12), 0, 0); row.setLayoutParams(p); return row; }
  /**
   * The bar runs from 0 to 1000 for finer steps than percent; share is clamped, so over-budget or
   * negative values stay in range.
   */
  private ProgressBar reportBar(double share, int color) { ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(1000); bar.setProgress((int) Math.max(0, Math.min(1000, share * 1000))); bar.setProgressTintList(ColorStateList.valueOf(color)); bar.setProgressBackgroundTintList(ColorStateList.valueOf(theme.line)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(10)); p.setMargins(0, dp(12), 0, dp(8)); bar.setLayoutParams(p); return bar; }

  private void coverage() { new SpendDialog(this, true).setTitle("Sync and coverage").setMessage("Incoming SMS is captured when Android delivers it. Opening WelleFen catches up missed alerts. Battery restrictions can delay background work. Transactions without an SMS need a statement import or manual entry. Source labels describe how a record arrived. Review imported records against your bank statement.").setNeutralButton("Battery settings", (dialog, which) -> openAppSettings(this, dialog, which)).setPositiveButton("Close", null).show(); }
  /**
   * Opens this app's system details page, where battery settings can be changed.
   */
  static void openAppSettings(InboxActivity a, DialogInterface dialog, int which) { a.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName()))); }
  /**
   * The date defaults to today in ISO form, the method to Cash, the category to Other and the
   * person to Me.
   */
  public final void addCash() { EditText amount = input("Amount (₹)", ""), purpose = input("Purpose", ""), when = input("Date (YYYY-MM-DD)", LocalDate.now().toString()); Spinner category = choices(AlertParser.CATEGORIES, "Other"); Spinner payer = personChoices(memberNames(false).toArray(new String[0]), "Me"); Spinner method = choices(new String[]{"Cash", "UPI", "UPI Lite", "Credit card", "Debit card", "Bank transfer", "Netbanking"}, "Cash"); validDialog("Add payment", form(label("Amount (₹)", 13, true), amount, label("Purpose", 13, true), purpose, label("Date", 13, true), when, label("Payment method", 13, true), method, label("Category", 13, true), category, label("Person", 13, true), payer), "Add", () -> saveManualPayment(category, method, amount, when, purpose, this, payer)); }
  /**
   * A bad amount or date throws and keeps the dialog open. month moves to the entry's month so the
   * new payment shows after render.
   */
  static void saveManualPayment(Spinner category, Spinner method, EditText amount, EditText when, EditText purpose, InboxActivity a, Spinner payer) { a.ledger.addManual(paise(amount), dayStart(LocalDate.parse(when.getText().toString().trim())), purpose.getText().toString().trim(), category.getSelectedItem().toString(), method.getSelectedItem().toString(), payer.getSelectedItem().toString()); a.month=YearMonth.from(LocalDate.parse(when.getText().toString().trim())); a.render(); }
  /**
   * Clearing the waiting range lets sync run catch-up again.
   */
  void clearPendingScan() { prefs.edit().remove("pending_scan_from").remove("pending_scan_to").apply(); }

  /**
   * The range is stored with commit so it is on disk before the consent, permission or next
   * screen, any of which may recreate the activity. Missing consent or paused capture shows the
   * disclosure, which calls requestScan again when accepted. READ_SMS and RECEIVE_SMS are
   * requested together, and onRequestPermissionsResult resumes the range. Without RECEIVE_SMS the
   * user may still scan now.
   */
  void requestScan(long from, long to) { prefs.edit().putLong("pending_scan_from", from).putLong("pending_scan_to", to).commit(); if (!CaptureControl.consented(this) || prefs.getBoolean("sms_capture_paused", false)) { showSmsDisclosure(() -> requestScan(from, to)); return; } if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, SMS); return; } if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) new SpendDialog(this, true).setTitle("Enable live payment updates?").setMessage("Allow new-message access for live capture. You can still scan the chosen period now.").setPositiveButton("Enable", (dialog, which) -> requestReceiveSmsPermission(this, dialog, which)).setNegativeButton("Scan now", (dialog, which) -> resumePendingScan()).show(); else resumePendingScan(); }
  /**
   * Uses the SMS request code, so onRequestPermissionsResult resumes the waiting range after this
   * answer too.
   */
  static void requestReceiveSmsPermission(InboxActivity a, DialogInterface dialog, int which) { a.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, SMS); }
  /**
   * sms_capture_from only moves earlier. Example: stored 1,000 and requested 500 gives 500, and a
   * later request from 800 keeps 500. The waiting range is cleared before scanning so sync is not
   * blocked by it.
   */
  void resumePendingScan() { if (!prefs.contains("pending_scan_from")) return; long from=prefs.getLong("pending_scan_from", 0), to=prefs.getLong("pending_scan_to", Long.MAX_VALUE); prefs.edit().putLong("sms_capture_from", Math.min(from, prefs.getLong("sms_capture_from", from))).putBoolean("sms_scope_selected", true).commit(); clearPendingScan(); runScan(from,to); }
  /**
   * syncing is set and shown before the worker starts, so a second request in the meantime only
   * gets a toast.
   */
  private void runScan(long from, long to) { if (syncing) { toast("Sync is already running"); return; } syncing=true; render();
    captureWorker.execute(() -> runSmsScan(this, from, to)); }
  /**
   * A failure is stored under manual_scan_result, and the message goes back to the main thread.
   */
  static void runSmsScan(InboxActivity a, long from, long to) { String failure; try { SmsSync.sync(a.getApplicationContext(), from, to); failure = null; } catch (Exception e) { failure = SmsSync.failureMessage(e); a.prefs.edit().putString("manual_scan_result", failure).apply(); } String result = failure; a.handler.post(() -> onScanFinished(a, result)); }
  /**
   * On success the view switches to all dates for the household Inbox with no search or filter, so
   * everything just scanned is visible. Clearing search also queues one more refresh.
   */
  static void onScanFinished(InboxActivity a, String result) { a.syncing = false; if (a.isDestroyed()) return; if (result == null) { a.showAllDates = true; a.month = YearMonth.now(); a.person = "Household"; a.search.setText(""); a.section = "Inbox"; a.filter = "All payments"; } a.render(); if (result == null) TransactionAlerts.scanReport(a, true); else a.toast(result); }
  /**
   * Start days count back so today is included. Last 30 days starts 29 days ago, and the end is
   * the start of tomorrow, exclusive, covering 30 whole days. Last year starts one year before
   * tomorrow. All messages starts at epoch 0.
   */
  private void showScanDates() { new SpendDialog(this, true).setTitle("Scan date range").setItems(new String[]{"Last 30 days", "Last 90 days", "Last 180 days", "Last year", "All messages", "Custom dates"}, (dialog, which) -> { LocalDate today=LocalDate.now(); if (which==5) { EditText start=input("Start YYYY-MM-DD", today.minusDays(29).toString()), end=input("End YYYY-MM-DD (inclusive)", today.toString()); validDialog("Custom dates", form(start,end), "Scan", () -> scanCustomDateRange(start, end, this)); return; } LocalDate first=which==0?today.minusDays(29):which==1?today.minusDays(89):which==2?today.minusDays(179):today.plusDays(1).minusYears(1); requestScan(which==4?0:dayStart(first), dayStart(today.plusDays(1))); }).show(); }
  /**
   * The inclusive end day becomes the start of the next day, matching the exclusive bound of the
   * fixed ranges; an end before the start is refused.
   */
  static void scanCustomDateRange(EditText start, EditText end, InboxActivity activity) { LocalDate a=LocalDate.parse(start.getText().toString().trim()), b=LocalDate.parse(end.getText().toString().trim()); if (b.isBefore(a)) throw new IllegalArgumentException("End must follow start"); activity.requestScan(dayStart(a), dayStart(b.plusDays(1))); }
  /**
   * Returns without scanning while a manual range is waiting, so catch-up does not run before or
   * over the user's chosen scan.
   */
  private void sync(boolean interactive) { if (syncing || !CaptureControl.enabled(this) || prefs.contains("pending_scan_from") || checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return; syncing=true; render();
    captureWorker.execute(() -> runSmsCatchUp(this, interactive));
  }
  /**
   * A failure is written to scan_result, which the status line can show. While still resumed it
   * schedules another catch-up in 30,000 ms, replacing any one already pending.
   */
  static void runSmsCatchUp(InboxActivity a, boolean interactive) { String failure; try { SmsSync.catchUp(a.getApplicationContext()); failure = null; } catch (Exception e) { failure = SmsSync.failureMessage(e); a.prefs.edit().putString("scan_result", failure).apply(); } String result = failure; a.handler.post(() -> { a.syncing = false; if (a.isDestroyed()) return; a.render(); if (result != null && interactive) a.toast(result); if (a.resumed) { a.handler.removeCallbacks(a.syncAgain); a.handler.postDelayed(a.syncAgain, 30_000); } }); }
  /**
   * Nothing is shown while a disclosure is already up, after destruction or while locked. Later
   * and cancel both drop the waiting scan range. The dismiss listener clears the flag however the
   * dialog closes.
   */
  void showSmsDisclosure(Runnable onAccepted) { if (consentDialogShowing || isDestroyed() || locked) return; consentDialogShowing=true; AlertDialog dialog = new SpendDialog(this, false).setTitle("Financial SMS access").setMessage("WelleFen reads SMS contents, sender labels and message dates to identify financial transactions and organise your spending. It also processes incoming financial SMS in the background while you are not using WelleFen. Android grants inbox-wide access. Processing stays on this device and financial records are stored in an encrypted ledger. Original message-text storage is optional and off by default. Exports and support email are shared only when you choose them. You can pause capture in Privacy or revoke SMS access in Android settings. File import and manual entry remain available.").setNegativeButton("Later", (d, w) -> clearPendingScan()).setNeutralButton("Privacy policy", (d,w)-> showPrivacyCenter(this, onAccepted, d, w)).setPositiveButton("Allow financial SMS processing", (d, w) -> onSmsConsentAccepted(this, onAccepted, d, w)).create(); dialog.setOnCancelListener(cancel -> clearPendingScan()); dialog.setOnDismissListener(ignored -> clearConsentDialogFlag(this)); dialog.show(); SpendDialog.track(this, dialog); }
  /**
   * Returning from the privacy screen shows the disclosure again with the same accept action.
   */
  static void showPrivacyCenter(InboxActivity a, Runnable onAccepted, DialogInterface d, int w) { PrivacyCenter.show(a, () -> a.showSmsDisclosure(onAccepted)); }
  /**
   * The accept action runs only if saving consent succeeds.
   */
  static void onSmsConsentAccepted(InboxActivity a, Runnable onAccepted, DialogInterface d, int w) { a.consentDialogShowing=false; try { CaptureControl.accept(a); onAccepted.run(); } catch (RuntimeException e) { a.toast("Could not save SMS consent. Please retry."); } }
  static void clearConsentDialogFlag(InboxActivity a) { a.consentDialogShowing=false; }
  private void readImport(Uri uri) { readImport(uri, ""); }
  /**
   * The dialog's only button just closes it, leaving the read running.
   */
  void readImport(Uri uri, String password) { AlertDialog reading = new SpendDialog(this, false).setTitle("Reading statement").setMessage("WelleFen is reading the file on this device. Scanned pages may take longer. SMS catch-up can continue while this runs.").setPositiveButton("Continue using WelleFen", null).create(); reading.show(); SpendDialog.track(this, reading);
    worker.execute(() -> readImportInBackground(this, uri, password, reading)); }
  /**
   * Progress updates are posted to the main thread. A password error comes back as an exception
   * whose message onImportFailed checks.
   */
  static void readImportInBackground(InboxActivity a, Uri uri, String password, AlertDialog reading) { try { String text = ImportFiles.read(a, uri, password, progress -> a.handler.post(() -> updateReadImportMessage(a, reading, progress))); a.handler.post(() -> finishReadImport(a, reading, text)); } catch (Exception e) { a.handler.post(() -> onImportFailed(a, reading, e, uri)); } }
  /**
   * Progress is ignored after the dialog is closed, so updates arriving late do nothing.
   */
  static void updateReadImportMessage(InboxActivity a, AlertDialog reading, String progress) { if (!a.isDestroyed() && reading.isShowing()) reading.setMessage(progress); }
  static void finishReadImport(InboxActivity a, AlertDialog reading, String text) { if (!a.isDestroyed()) { reading.dismiss(); a.previewText(text); } }
  /**
   * An error message containing "password" opens a password prompt that reruns the read with it;
   * any other error shows its message.
   */
  static void onImportFailed(InboxActivity a, AlertDialog reading, Exception e, Uri uri) { if (a.isDestroyed()) return; reading.dismiss(); if (e.getMessage() != null && e.getMessage().contains("password")) { EditText pdfPassword = a.input("PDF password", ""); pdfPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); a.validDialog("Open password-protected PDF", a.form(pdfPassword), "Open", () -> a.readImport(uri, pdfPassword.getText().toString())); return; } a.toast(e.getMessage() == null ? "Could not read file" : e.getMessage()); }
  /**
   * A template match goes straight to column mapping. Otherwise, if detected alerts are found, a
   * checklist is shown; otherwise the raw text is shown for manual mapping.
   */
  void previewText(String text) {
    // Text over 2,000,000 characters is refused before any parsing.
    if (text.length() > 2_000_000) { toast("Import text is too large"); return; }
    if (StatementTemplates.detect(text) != null) { mapStatement(text); return; }
    List<String> rows = ImportFiles.alerts(text); if (!rows.isEmpty()) {
      LinearLayout review = form(label("Review " + rows.size() + " detected alerts before importing. Confirm amounts and dates.", 15, true)); ArrayList<CheckBox> boxes = new ArrayList<>();
      // Each box starts checked and shows amount, payee and kind as parsed, so the user can untick
      // bad rows.
      for (String row : rows) { AlertParser.Payment parsed = AlertParser.parse(row); CheckBox box = check(money(parsed.paise) + " · " + parsed.payee + " · " + parsed.kind, true); boxes.add(box); review.addView(box); }
      validDialog("Import review", review, "Import selected", () -> importSelectedAlerts(this, rows, boxes)); return;
    }
    // The text can be edited before mapping, and the edited text is what gets mapped.
    EditText manual = input("Extracted statement text", text); manual.setMinLines(8); new SpendDialog(this, true).setTitle("Review statement text").setView(scroll(form(manual))).setMessage("Map the statement columns to review dated rows. Photos and scanned pages use on-device OCR. Check every amount before saving.").setPositiveButton("Map columns", (dialog,which) -> mapStatement(manual.getText().toString())).setNegativeButton("Cancel", null).show(); }
  /**
   * Only rows that are checked and that the ledger reports as captured are counted. The month
   * jumps to the first row's alert date even if that row was unchecked, or to the current month if
   * it has no date.
   */
  static void importSelectedAlerts(InboxActivity a, List<String> rows, List<CheckBox> boxes) { int count = 0; for (int i = 0; i < rows.size(); i++) if (boxes.get(i).isChecked() && a.ledger.capturePasted(rows.get(i), System.currentTimeMillis())) count++; LocalDate first = AlertParser.alertDate(rows.get(0)); a.month = first == null ? YearMonth.now() : YearMonth.from(first); a.render(); a.toast("Processed " + count + " alerts. Imported rows retain their source label."); }
  /**
   * The suggestion array and the int array passed to StatementImport.map share one order:
   * delimiter, date, description, debit, credit, amount, direction, status, reference, method
   * column. With no debit or credit but an amount column, the amount convention is 1 when a
   * direction column exists, 2 for the text markers checked, otherwise 0. A blank column number
   * throws NumberFormatException, shown as a toast. Income rows mentioning refund or reversal
   * become Refund, and credit-card income mentioning payment becomes Card repayment.
   */
  void mapStatement(String text) { int[] suggestion = StatementTemplates.detect(text); Spinner delimiter = choices(new String[]{"Two or more spaces", "Comma", "Tab", "Pipe"}, "Two or more spaces"), paymentMethod = choices(new String[]{"Bank transfer", "Credit card", "Debit card", "UPI", "Netbanking"}, "Bank transfer"); if (!statementSource.equals("Any Indian bank")) paymentMethod.setSelection(3); EditText paymentMethodColumn = input("Payment method column number (0 if none)", "0"), date=input("Date column number","1"), description=input("Description column number","2"), debit=input("Debit column number (0 if none)","3"), credit=input("Credit column number (0 if none)","4"), amount=input("Amount column number (0 if none)","0"), direction=input("Direction column number (0 if none)","0"), status=input("Status column number (0 if none)","0"), reference=input("Reference column number (0 if none)","0"); Spinner amountMode = choices(StatementImport.MODES, StatementImport.MODES[0]); if (suggestion != null) { delimiter.setSelection(suggestion[0]); date.setText(""+suggestion[1]); description.setText(""+suggestion[2]); debit.setText(""+suggestion[3]); credit.setText(""+suggestion[4]); amount.setText(""+suggestion[5]); direction.setText(""+suggestion[6]); status.setText(""+suggestion[7]); reference.setText(""+suggestion[8]); paymentMethodColumn.setText(""+suggestion[9]); if (suggestion[3]==0 && suggestion[4]==0 && suggestion[5]>0) { amountMode.setSelection(suggestion[6] > 0 ? 1 : text.contains("Your Account") && text.contains("UPI Ref No") ? 2 : 0); if (suggestion[6]==0) toast("Confirm the signed-amount convention before importing"); } } validDialog(suggestion == null ? "Statement columns" : "Detected statement columns", form(delimiter,date,description,debit,credit,label("Amount convention", 13, true), amountMode,amount,direction,status,reference,paymentMethodColumn,label("Statement payment method", 13, true),paymentMethod), "Preview", () -> { List<ImportFiles.StatementRow> rows = StatementImport.map(text, new int[]{delimiter.getSelectedItemPosition(), Integer.parseInt(date.getText().toString()), Integer.parseInt(description.getText().toString()), Integer.parseInt(debit.getText().toString()), Integer.parseInt(credit.getText().toString()), Integer.parseInt(amount.getText().toString()), Integer.parseInt(direction.getText().toString()), Integer.parseInt(status.getText().toString()), Integer.parseInt(reference.getText().toString()), Integer.parseInt(paymentMethodColumn.getText().toString())}, amountMode.getSelectedItemPosition()); if (rows.isEmpty()) throw new IllegalArgumentException("No valid dated rows. Check columns and delimiter."); for (ImportFiles.StatementRow row : rows) { if (!row.methodIdentified) row.rail = paymentMethod.getSelectedItem().toString(); row.source = "Statement import · " + statementSource; if (row.kind.equals("Income") && row.description.toLowerCase(Locale.ROOT).matches(".*(?:refund|reversal).*")) row.kind = "Refund"; else if (row.kind.equals("Income") && row.rail.equals("Credit card") && row.description.toLowerCase(Locale.ROOT).contains("payment")) row.kind = "Card repayment"; } LinearLayout checks = form(label("Review " + rows.size() + " rows · only selected rows will be saved", 14, true)); ArrayList<CheckBox> selected = new ArrayList<>(); for (ImportFiles.StatementRow row : rows) { boolean duplicate = ledger.statementDuplicate(row); CheckBox check = check(row.date + " · " + money(row.paise) + " · " + row.description + " · " + row.kind + (duplicate ? " · Possibly already recorded" : ""), true); selected.add(check); checks.addView(check); } validDialog("Statement import review", checks, "Import selected", () -> importSelectedStatementRows(this, rows, selected)); }); }
  /**
   * One transaction wraps all inserts, so a failure part way saves none of them. A non-positive id
   * counts as a skipped duplicate. The view then switches to all dates for the household Inbox.
   */
  static void importSelectedStatementRows(InboxActivity a, List<ImportFiles.StatementRow> rows, List<CheckBox> selected) { int imported=0, skipped=0; SQLiteDatabase db=a.ledger.getWritableDatabase(); db.beginTransaction(); try { for (int i=0;i<rows.size();i++) if (selected.get(i).isChecked()) { long id=a.ledger.importStatement(rows.get(i)); if (id>0) imported++; else skipped++; } db.setTransactionSuccessful(); } finally { db.endTransaction(); } if (!rows.isEmpty()) a.month = YearMonth.from(rows.get(0).date); a.showAllDates=true; a.person="Household"; a.section="Inbox"; a.filter="All payments"; a.search.setText(""); a.render(); a.toast(imported + " rows imported · " + skipped + " exact duplicates skipped. Showing all dates. Tap the period to return to this month."); }
  public final void importChoices() { new SpendDialog(this, true).setTitle("Import payments").setItems(new String[]{"Paste one alert", "Email or text file", "PDF statement", "Statement photo"}, (dialog, which) -> onImportChoice(this, dialog, which)).show(); }
  /**
   * Choice 0 pastes text. The others open a document with a MIME filter: PDF for 2, images for 3,
   * and any type for 1.
   */
  static void onImportChoice(InboxActivity a, DialogInterface dialog, int which) { if (which == 0) { EditText text = a.input("Paste alert", ""); text.setSingleLine(false); text.setMinLines(4); a.validDialog("Paste alert", a.form(text), "Review", () -> a.previewText(text.getText().toString())); } else a.pick(FILE, false, which == 2 ? "application/pdf" : which == 3 ? "image/*" : "*/*", null); }
  /**
   * While a scan runs, the button shows the scan report instead of starting a second scan.
   */
  public final void scanChoices() { if (syncing) TransactionAlerts.scanReport(this, false); else showScanDates(); }
  /**
   * Receipt and GST work use the id copied here, so a later change to receiptPayment does not
   * affect them. The GST path opens its own Ledger on the worker and closes it; a file with no
   * GSTIN fails with a message.
   */
  private void handleFile(int action, Uri uri) { if (action == DIAGNOSTICS) { worker.execute(() -> writeDiagnostics(this, uri)); return; } if (action == RECEIPT || action == GST_FILE) { long id=receiptPayment; worker.execute(() -> { try { if (action == RECEIPT) Receipts.attach(this, id, uri); else { String text=ImportFiles.read(this, uri, ""); try (Ledger helper=new Ledger(this)) { if (!FeatureStore.extractGst(helper.getWritableDatabase(), id, text)) throw new IOException("No GSTIN found in this file"); } } handler.post(() -> showSavedNotice(this)); } catch (Exception e) { handler.post(() -> showFileError(this, e)); } }); return; }
    // The backup password is taken and cleared on the main thread before the worker starts, so it
    // stays in the field only until the picker returns.
    if (action == REPORT_CSV || action == REPORT_PDF) { ExpenseReport.Spec spec=reportSpec; worker.execute(() -> writeExpenseReport(this, spec, uri, action)); return; } if (action == FILE) { readImport(uri); return; } String secret=backupPassword; backupPassword=null;
    worker.execute(() -> writeOrRestoreBackup(this, action, uri, secret));
  }
  /**
   * Runs on worker; only the result toast is posted back.
   */
  static void writeDiagnostics(InboxActivity a, Uri uri) { try { Diagnostics.write(a, uri); a.handler.post(() -> showDiagnosticsSaved(a)); } catch (Exception e) { a.handler.post(() -> showDiagnosticsSaveFailed(a)); } }
  static void showDiagnosticsSaved(InboxActivity a) { if (!a.isDestroyed()) a.toast("Diagnostics saved. Review the file before sharing."); }
  static void showDiagnosticsSaveFailed(InboxActivity a) { if (!a.isDestroyed()) a.toast("Could not save diagnostics. Choose another destination."); }
  static void showSavedNotice(InboxActivity a) { if (!a.isDestroyed()) a.toast("Saved. Reopen Payment tools to review."); }
  static void showFileError(InboxActivity a, Exception e) { if (!a.isDestroyed()) a.toast(e.getMessage() == null ? "Could not read file" : e.getMessage()); }
  /**
   * Uses a separate Ledger, closed by try-with-resources. A null spec, from losing the filters,
   * throws and reports a failed export.
   */
  static void writeExpenseReport(InboxActivity a, ExpenseReport.Spec spec, Uri uri, int action) { try (Ledger reportLedger = new Ledger(a)) { if (spec == null) throw new IllegalStateException("Choose the report filters again"); ExpenseReport.write(a, uri, reportLedger, spec, action == REPORT_PDF); TransactionAlerts.reportReady(a); a.handler.post(() -> showReportSavedNotice(a)); } catch (Exception e) { a.handler.post(() -> showReportExportFailed(a)); } }
  static void showReportSavedNotice(InboxActivity a) { if (!a.isDestroyed()) a.toast("Report saved"); }
  static void showReportExportFailed(InboxActivity a) { if (!a.isDestroyed()) a.toast("Could not export report. Check the destination."); }
  /**
   * BACKUP and RESTORE use the password; any other code writes a CSV. Restore failures get their
   * own message. People and the list are reloaded afterwards because a restore can change members
   * and payments.
   */
  static void writeOrRestoreBackup(InboxActivity a, int action, Uri uri, String secret) { String message; try (Ledger backupLedger = new Ledger(a.getApplicationContext())) { if (action == BACKUP) { BackupFiles.write(a, uri, backupLedger, secret, true); message = "Encrypted backup saved"; } else if (action == RESTORE) { BackupFiles.restore(a, uri, backupLedger, secret); message = "Backup restored"; } else { BackupFiles.csv(a, uri, backupLedger); message = "CSV saved"; } } catch (Exception e) { message = action == RESTORE ? "Restore failed. Check the backup password and file." : "Could not finish the export. Choose another destination or retry."; } String result = message; a.handler.post(() -> { if (a.isDestroyed()) return; a.refreshPeople(); a.render(); a.toast(result); }); }
  /**
   * Held only between submitBackupPassword and the picker result: handleFile clears it, and a
   * cancelled pick clears it in onActivityResult.
   */
  private String backupPassword;
  public final void backupPrompt(boolean restore) { EditText password = input("Backup password (12+ characters)", ""); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); validDialog(restore ? "Restore encrypted backup" : "Create encrypted backup", form(label(restore ? "Restoring replaces this ledger, budgets, people and rules after the password and file are checked." : "Keep this password safe. It is required to restore on another phone.", 14, false), password), restore ? "Choose backup" : "Choose destination", () -> submitBackupPassword(this, restore, password)); }
  /**
   * Passwords under 12 characters are refused. Backup creates a new file with a suggested name;
   * restore opens an existing one.
   */
  static void submitBackupPassword(InboxActivity a, boolean restore, EditText password) { String value = password.getText().toString(); if (value.length() < 12) throw new IllegalArgumentException("Use at least 12 characters"); a.backupPassword=value; a.pick(restore ? RESTORE : BACKUP, !restore, "application/octet-stream", restore ? null : "WelleFen-encrypted-backup.pibackup"); }
  public final void exportDiagnostics() { new SpendDialog(this, true).setTitle("Export diagnostics").setMessage("The file contains app version, Android version, permission states, scan counts and scan timing. It excludes messages, sender names, account details, payment records and receipts. Review it before sharing with support.").setNegativeButton("Cancel", null).setPositiveButton("Choose destination", (d,w)->onExportDiagnosticsChosen(this, d, w)).show(); }
  /**
   * Creates a new plain-text file with a suggested name.
   */
  static void onExportDiagnosticsChosen(InboxActivity a, DialogInterface d, int w) { a.pick(DIAGNOSTICS,true,"text/plain","WelleFen-diagnostics.txt"); }
  public final void clearLedgerDialog() { new SpendDialog(this, true).setTitle("Clear ledger, rules and budgets?").setMessage("Export an encrypted backup first if you need these records. Clearing removes the local ledger and preserved recovery databases, then pauses SMS capture. Files already exported need to be deleted from their chosen destinations.").setNegativeButton("Cancel", null).setPositiveButton("Clear", (dialog, which) -> onClearLedgerConfirmed(this, dialog, which)).show(); }
  /**
   * Capture is paused on the main thread first; if that fails nothing is cleared, so the ledger is
   * never emptied while capture keeps writing.
   */
  static void onClearLedgerConfirmed(InboxActivity a, DialogInterface dialog, int which) { try { CaptureControl.pause(a); } catch (RuntimeException e) { a.toast("Could not pause capture. Retry Clear ledger."); return; } a.worker.execute(() -> clearLedgerRecords(a)); }
  /**
   * Clearing runs on worker and posts success or failure back.
   */
  static void clearLedgerRecords(InboxActivity a) { try { CaptureControl.clear(a.getApplicationContext()); } catch (RuntimeException e) { a.handler.post(() -> showLedgerClearFailed(a)); return; } a.handler.post(() -> onLedgerCleared(a)); }
  static void showLedgerClearFailed(InboxActivity a) { if (!a.isDestroyed()) a.toast("Could not finish clearing all records. Capture is paused. Retry Clear ledger."); }
  static void onLedgerCleared(InboxActivity a) { if (!a.isDestroyed()) { a.refreshPeople(); a.render(); a.toast("Ledger cleared. SMS capture is paused."); } }
  /**
   * actionParams gives equal weight and an 8 dp left gap between action buttons. Each card
   * previews a palette with its own colours. rawLabel keeps theme names and sample text
   * untranslated. Choosing a card stores the index, updates the widget and recreates the activity
   * so every view is rebuilt in the new theme.
   */
  private LinearLayout.LayoutParams actionParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1); p.setMargins(dp(8),0,0,0); return p; } public final void appearance() { LinearLayout body=column(); body.addView(label("Choose a look",24,true)); body.addView(label("Preview the colors, then tap to apply.",14,false)); for (int i=0;i<SpendTheme.NAMES.length;i++) { final int index=i; SpendTheme.Palette p=SpendTheme.preview(i); LinearLayout card=column(); card.setPadding(dp(18),dp(16),dp(18),dp(16)); card.setBackground(theme.shape(p.background,dp(18),p.line)); TextView name=rawLabel(SpendTheme.NAMES[i],18,true); name.setTextColor(p.ink); card.addView(name); TextView amount=rawLabel("₹12,450  ·  Monthly spending",22,true); amount.setTextColor(p.accent); card.addView(amount); TextView row=rawLabel("Payments   •   Budgets   •   Reports",12,false); row.setTextColor(p.muted); card.addView(row); card.setContentDescription(SpendTheme.NAMES[i]); card.setFocusable(true); card.setOnClickListener(v -> { prefs.edit().putInt("appearance",index).apply(); SpendingWidget.update(this); recreate(); }); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); cp.setMargins(0,dp(10),0,0); body.addView(card,cp); } new SpendDialog(this, false).setView(scroll(body)).setNegativeButton("Close",null).show(); }
  /**
   * Turning on without a secure device lock asks for a new app PIN. With a device lock it sets
   * app_lock and locks at once, so the user must unlock with the device credential. When the lock
   * is already on, the same entry offers to turn it off.
   */
  private void toggleLock() { if (!prefs.getBoolean("app_lock", false)) { if (!getSystemService(KeyguardManager.class).isDeviceSecure()) { EditText pin = input("New app PIN (6–12 digits)", ""), confirm=input("Confirm app PIN", ""); pin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); confirm.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); validDialog("Create app PIN", form(label("Keep an encrypted backup. A forgotten app PIN requires reinstalling and restoring that backup.",13,false),pin,confirm),"Enable", () -> setAppPin(pin, confirm, this)); return; } prefs.edit().putBoolean("app_lock",true).apply(); captureProtection(); SpendingWidget.update(this); locked=true; unlock(); return; } new SpendDialog(this, true).setTitle("Turn off app lock?").setNegativeButton("Cancel",null).setPositiveButton("Turn off",(d,w)->onToggleLockClick(this, d, w)).show(); }
  /**
   * Mismatched entries throw and keep the dialog open. After the PIN is saved the screen locks at
   * once, so the new PIN is used straight away.
   */
  static void setAppPin(EditText pin, EditText confirm, InboxActivity a) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException { if (!pin.getText().toString().equals(confirm.getText().toString())) throw new IllegalArgumentException("PINs do not match"); AppPin.set(a,pin.getText().toString()); a.captureProtection(); a.armIdle(); SpendingWidget.update(a); a.locked=true; a.unlock(); }
  /**
   * Also removes the stored app PIN, so turning the lock on again goes back to the device-lock or
   * new-PIN choice.
   */
  static void onToggleLockClick(InboxActivity a, DialogInterface d, int w) {a.prefs.edit().putBoolean("app_lock",false).remove("app_pin").apply(); a.captureProtection(); a.armIdle(); SpendingWidget.update(a);}

  /**
   * The amount is prefilled in rupees and the date as the payment's local day in the device zone.
   * Rows needing review get quick category buttons, only for names present in
   * AlertParser.CATEGORIES, inserted at positions 0 and 1 above the form. An unfamiliar SMS sender
   * replaces the source line with a warning.
   */
  public final void edit(PaymentRow row) { EditText payee = input("Payee", row.payee), purpose = input("Purpose", row.purpose), amount = input("Amount (₹)", plain(row.paise)), date=input("Date (YYYY-MM-DD)", Instant.ofEpochMilli(row.time).atZone(ZoneId.systemDefault()).toLocalDate().toString()); EditText note=input("Note", row.note), project=input("Project", row.project); Spinner category = choices(AlertParser.CATEGORIES, row.category); Spinner rail = choices(new String[]{"UPI", "Credit card", "Debit card", "Netbanking", "Bank transfer", "UPI Lite", "Cash", "Card", "Payment"}, row.rail); Spinner owner = personChoices(memberNames(false).toArray(new String[0]), row.owner()); CheckBox reimbursable = check("Reimbursable", row.reimbursable), rule = check("Update the default rule for future payments", false); LinearLayout editor = form(label("Edits apply to this payment. The default rule changes only when selected below.", 12, false), label(row.source.equals("SMS · unconfirmed sender") ? "SMS sender is unfamiliar. Check the original alert before confirming this transaction." : "Source · " + row.source, 12, false), label("Amount (₹)", 13, true), amount, label("Date", 13, true), date, label("Payee",13,true),payee, label("Purpose",13,true),purpose, label("Category", 13, true), category, label("Payment method", 13, true), rail, label("Person", 13, true), owner, label("Note", 13, true), note, label("Project", 13, true), project, reimbursable, rule); if (row.review) { LinearLayout suggested = new LinearLayout(this); for (String label : new String[]{"Dining", "Groceries", "Shopping", "Transport", "Bills", "Other"}) if (Arrays.asList(AlertParser.CATEGORIES).contains(label)) suggested.addView(button(label, () -> selectCategory(category, label))); editor.addView(label("Choose a category for this payment",13,true),0); editor.addView(scrollHorizontal(suggested),1); }
    // The one-element array lets the split button close the dialog that validDialog creates after
    // the button. Split is offered only for Expense rows not already split (splitOf 0). Saving
    // sets the time to the start of the chosen day, dropping the original time of day.
    editor.addView(button("View original alert", () -> showOriginalMessage(this, row))); editor.addView(button("Payment tools", () -> FeatureScreens.payment(this, row))); final AlertDialog[] dialog=new AlertDialog[1]; if (row.kind.equals("Expense") && row.splitOf == 0) editor.addView(button("Split into two purposes", () -> dismissAndSplit(this, dialog, row))); dialog[0]=validDialog("Edit payment", editor, "Save", () -> { long paise=paise(amount); LocalDate manual=LocalDate.parse(date.getText().toString().trim()); ledger.save(row.id,payee.getText().toString().trim(),purpose.getText().toString().trim(),category.getSelectedItem().toString(),note.getText().toString().trim(),project.getText().toString().trim(),reimbursable.isChecked(),rule.isChecked(),paise,dayStart(manual),rail.getSelectedItem().toString(),owner.getSelectedItem().toString()); render(); }); }
  /**
   * indexOf returns -1 for an unknown name.
   */
  static void selectCategory(Spinner category, String label) { category.setSelection(Arrays.asList(AlertParser.CATEGORIES).indexOf(label)); }
  static void showOriginalMessage(InboxActivity a, PaymentRow row) { SpendDialog original = new SpendDialog(a, true); original.setTitle("Original alert"); original.setRawMessage(a.originalText(row)); original.setPositiveButton("Done", null); original.show(); }
  /**
   * The editor closes first so the split dialog does not stack over it.
   */
  static void dismissAndSplit(InboxActivity a, AlertDialog[] dialog, PaymentRow row) { dialog[0].dismiss(); a.split(row); }
  private void split(PaymentRow row) { EditText first=input("First purpose",row.purpose), second=input("Second purpose",""), secondAmount=input("Second part (₹)",""); Spinner firstCategory=choices(AlertParser.CATEGORIES,row.category),secondCategory=choices(AlertParser.CATEGORIES,"Other"); validDialog("Split "+money(row.paise), form(first,firstCategory,second,secondCategory,secondAmount), "Split", () -> saveSplit(this, first, second, secondAmount, row, firstCategory, secondCategory)); }
  /**
   * Both purposes are required. The ledger receives the original amount, and a false result means
   * the split is not available or the stored amount no longer matches.
   */
  static void saveSplit(InboxActivity a, EditText first, EditText second, EditText secondAmount, PaymentRow row, Spinner firstCategory, Spinner secondCategory) { long after=paise(secondAmount); if (first.getText().toString().trim().isEmpty() || second.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("Enter both purposes"); if (!a.ledger.split(row.id,row.paise,after,first.getText().toString().trim(),firstCategory.getSelectedItem().toString(),second.getText().toString().trim(),secondCategory.getSelectedItem().toString())) throw new IllegalArgumentException("Split unavailable or amount changed. Reopen the payment."); a.render(); }
  /**
   * A stored body is returned first. Otherwise the fingerprint is read from the row's family
   * record. SMS is searched only with READ_SMS granted.
   */
  private String originalText(PaymentRow row) { if (!row.body.isEmpty()) return row.body; if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) { String fingerprint; try (Cursor c=ledger.getReadableDatabase().rawQuery("SELECT fingerprint FROM payments WHERE id=?", new String[]{Long.toString(row.family())})) { fingerprint = c.moveToFirst() ? c.getString(0) : ""; }
    // The window is ±32 days around the payment (32 × 86,400,000 = 2,764,800,000 ms), newest
    // first. A message matches when the hash of its normalized body plus "|" plus its time equals
    // the fingerprint; date_sent is used when positive, otherwise date. Failing that, one alert
    // with the same reference and kind is kept as fallback; a second, different matching body
    // returns an ambiguity notice.
    String fallback=null; try (Cursor sms = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"body","date","date_sent"}, "date BETWEEN ? AND ?", new String[]{Long.toString(row.time-32L*86_400_000L), Long.toString(row.time+32L*86_400_000L)}, "date DESC")) { while (sms != null && sms.moveToNext()) { String body=sms.getString(0); if (body==null) continue; long time=sms.getLong(2)>0?sms.getLong(2):sms.getLong(1); if (Ledger.hash(Ledger.normalize(body)+"|"+time).equals(fingerprint)) return body; AlertParser.Payment parsed=AlertParser.parse(body); if (parsed!=null && !row.reference.isEmpty() && row.reference.equals(parsed.reference) && row.kind.equals(parsed.kind)) { if (fallback==null || fallback.equals(body)) fallback=body; else return "More than one matching alert. Open Messages to verify."; } } } catch (SecurityException e) { return "SMS access is off"; } if (fallback!=null) return fallback; }
    // Reached when nothing matched or READ_SMS is not granted.
    return "Original source text is not retained. Parsed details remain in this record.";
  }
  /**
   * Reads the snapshot on the calling thread and opens the first row with that id; an unknown id
   * opens nothing.
   */
  public final void openPayment(long id) { List<PaymentRow> rows = LedgerSnapshot.read(this); for (PaymentRow row : rows) if (row.id == id) { edit(row); break; } }
  /**
   * Wraps the base context so resources and formatting use the app's chosen language.
   */
  @Override public final void attachBaseContext(Context base) { super.attachBaseContext(Words.wrap(base)); }
  /**
   * Drive results go to GoogleConnections first. An unlock result clears authenticating; success
   * unlocks, and any failure closes the activity. A picked document waits in pendingFile while
   * locked. Any other outcome, a cancel included, drops the backup password.
   */
  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == GoogleConnections.DRIVE_REQUEST) { GoogleConnections.result(this, resultCode, data); return; } if (requestCode == UNLOCK) { authenticating=false; if (resultCode == RESULT_OK) { locked = false; afterUnlock(); } else finish(); } else if (resultCode == RESULT_OK && data != null && data.getData() != null) { if (locked) { pendingFile = data.getData(); pendingAction = requestCode; }
    else handleFile(requestCode, data.getData()); } else backupPassword = null; }
  /**
   * Each keystroke re-arms the idle lock, so typing counts as activity. Field behaviour follows
   * the English hint before translation. Hints starting with Amount, Monthly limit or Balance get
   * a decimal keypad. Note, Extracted… and alert text fields may wrap.
   * Only onTextChanged acts. Every edit calls armIdle, and the other two callbacks do nothing.
   */
  public final EditText input(String hint, String text) { EditText field=new EditText(this); field.setHint(Words.t(this, hint)); field.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { } @Override public void onTextChanged(CharSequence s, int start, int before, int count) { armIdle(); } @Override public void afterTextChanged(Editable s) { } }); field.setSingleLine(!hint.equals("Note") && !hint.startsWith("Extracted") && !hint.toLowerCase(Locale.ROOT).contains("alert text")); if (hint.startsWith("Amount") || hint.startsWith("Monthly limit") || hint.startsWith("Balance")) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); field.setText(text); field.setTextSize(15); field.setTypeface(theme.regular); field.setTextColor(theme.ink); field.setHintTextColor(theme.muted); field.setPadding(dp(14), dp(12), dp(14), dp(12)); field.setMinHeight(dp(52)); field.setBackground(theme.shape(theme.surface, dp(14), theme.line)); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2); layout.setMargins(0,dp(4),0,dp(6)); field.setLayoutParams(layout); return field; }
  /**
   * All handler callbacks are removed before the executors shut down, so no posted result reaches
   * a destroyed screen. shutdown lets tasks already queued finish. The ledger is skipped in
   * recovery mode because onCreate closed it.
   */
  @Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); if (changedRegistered) unregisterReceiver(changed); worker.shutdown(); captureWorker.shutdown(); queryWorker.shutdown(); if (ledger != null && !recoveryMode) ledger.close(); super.onDestroy(); }
  /**
   * Adds the views in the order given, with 18 dp side padding for dialog forms.
   */
  public final LinearLayout form(View... views) { LinearLayout p=column(); p.setPadding(dp(18),dp(8),dp(18),dp(8)); for (View view : views) p.addView(view); return p; }
  /**
   * The positive listener is attached after show(), replacing the default dismiss, so a throwing
   * action leaves the dialog open for correction.
   */
  public final AlertDialog validDialog(String title, LinearLayout content, String confirm, Action action) { SpendDialog builder = new SpendDialog(this, true); builder.setTitle(title); AlertDialog dialog=builder.setView(scroll(content)).setNegativeButton("Cancel", null).setPositiveButton(confirm, null).create(); dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> runValidDialogAction(this, action, dialog, v)); SpendDialog.track(this, dialog); return dialog; }
  /**
   * On success the cloud backup is marked changed, the dialog closes and insights refresh 500 ms
   * later, restarting any pending timer. Any exception message is shown as a toast, with a generic
   * message when it is null.
   */
  static void runValidDialogAction(InboxActivity a, Action action, AlertDialog dialog, View v) { try { action.run(); CloudBackupJob.changed(a); dialog.dismiss(); a.handler.removeCallbacks(a.refreshInsights); a.handler.postDelayed(a.refreshInsights, 500); } catch (Exception e) { a.toast(e.getMessage() == null ? "Check the entered values" : e.getMessage()); } }
  /**
   * An action whose run may throw any exception, among them the checked IO, keystore, cipher and
   * JSON exceptions, so callers must catch or declare Exception.
   */
  interface Action { void run() throws Exception; }
  /**
   * Removes the given dialog from both lists, along with any entries whose dialog has been
   * collected.
   */
  public final void forgetDialog(AlertDialog dialog) { dialogs.removeIf(reference -> isDialogReferenceStale(dialog, reference)); hiddenDialogs.removeIf(reference -> isDialogReferenceStale(dialog, reference)); }
  static boolean isDialogReferenceStale(AlertDialog dialog, WeakReference<AlertDialog> reference) { return reference.get() == null || reference.get() == dialog; }
  /**
   * Text passes through Words.t for translation. Bold labels use INK and regular ones MUTED.
   */
  public final TextView label(String text, int size, boolean bold) { TextView view=new TextView(this); view.setText(Words.t(this, text)); view.setTextSize(size); view.setTextColor(bold ? INK : MUTED); view.setPadding(dp(3),dp(5),dp(3),dp(5)); view.setTypeface(bold ? theme.bold : theme.regular); view.setIncludeFontPadding(false); return view; }
  /**
   * Builds the styled view from an empty label, then sets the text directly so it is not
   * translated.
   */
  public final TextView rawLabel(String text, int size, boolean bold) { TextView view=label("",size,bold); view.setText(text); return view; }
  public final CheckBox check(String text, boolean checked) { CheckBox box=new CheckBox(this); box.setText(Words.t(this, text)); box.setChecked(checked); box.setTextColor(theme.ink); box.setTypeface(theme.regular); box.setMinHeight(dp(48)); return box; }
  /**
   * The 48 dp minimum height is set both as the TextView minimum and the View minimum, so neither
   * default shrinks the touch target. The minimum width is cleared so short labels fit.
   */
  public final Button button(String label, Runnable action) { Button button=new Button(this); button.setText(Words.t(this, label)); button.setAllCaps(false); button.setTextSize(13); button.setTypeface(theme.bold); button.setTextColor(theme.ink); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(12),dp(8),dp(12),dp(8)); button.setStateListAnimator(null); button.setBackground(theme.clickable(theme.surface, dp(12), theme.line)); button.setOnClickListener(view -> action.run()); return button; }
  /**
   * Icon-only button: the label is empty and the name goes to the content description for
   * accessibility.
   */
  public final Button iconButton(String label, int icon, Runnable action) { Button button = button("", action); Drawable drawable = new SpendIcon(icon, INK, dp(22)); drawable.setBounds(0, 0, dp(22), dp(22)); button.setCompoundDrawables(drawable, null, null, null); button.setPadding(dp(13), dp(10), dp(13), dp(10)); button.setContentDescription(Words.t(this, label)); return button; }
  /**
   * An unknown selected value falls back to the first entry.
   */
  public final Spinner choices(String[] values, String selected) { Spinner spinner=new Spinner(this); spinner.setAdapter(spinnerAdapter(values)); spinner.setMinimumHeight(dp(48)); spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(selected))); return spinner; }
  /**
   * Same as choices, but entries are shown untranslated apart from Me and Household.
   */
  public final Spinner personChoices(String[] values, String selected) { Spinner spinner=new Spinner(this); spinner.setAdapter(spinnerAdapter(values, false)); spinner.setMinimumHeight(dp(48)); spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(selected))); return spinner; }
  private ArrayAdapter spinnerAdapter(String[] values) { return spinnerAdapter(values, true); }
  /**
   * Spinner adapter whose entries are styled from the activity theme. The translated flag decides
   * whether entries other than "Me" and "Household" pass through Words.t.
   * Member names pass translated=false, so they are shown exactly as entered.
   * Rows get at least 48 dp of height. Only dropdown rows get the surface background;
   * the closed spinner keeps its default background.
   * The closed view uses the same text rule as the dropdown, so the selected entry reads the
   * same as in the list.
   */
  // "Me" and "Household" are always translated, other entries only when localizing
  private ArrayAdapter spinnerAdapter(String[] values, boolean translated) { return new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values) { @Override public View getView(int position, View old, ViewGroup parent) { TextView view=(TextView) super.getView(position, old, parent); localizeSpinner(view, position, 15, false); return view; } @Override public View getDropDownView(int position, View old, ViewGroup parent) { TextView view=(TextView) super.getDropDownView(position, old, parent); localizeSpinner(view, position, 17, false); view.setBackgroundColor(theme.surface); view.setPadding(dp(16),dp(12),dp(16),dp(12)); return view; } private void localizeSpinner(TextView view, int position, int size, boolean header) { String value=String.valueOf(getItem(position)); view.setText(translated || value.equals("Me") || value.equals("Household") ? Words.t(InboxActivity.this, value) : value); view.setTextSize(size); view.setMinHeight(dp(48)); view.setTypeface(theme.regular); view.setTextColor(header ? MUTED : theme.ink); } }; }
  /**
   * Wraps a form so long dialogs scroll.
   */
  public final ScrollView scroll(LinearLayout view) { ScrollView scroll=new ScrollView(this); scroll.addView(view); return scroll; }
  private HorizontalScrollView scrollHorizontal(LinearLayout view) { HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(view); return scroll; }
  public final LinearLayout column() { LinearLayout view=new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
  public final LinearLayout horizontal() { return new LinearLayout(this); }
  /**
   * create chooses ACTION_CREATE_DOCUMENT for writing a new file and ACTION_OPEN_DOCUMENT for
   * reading one. The title only suggests a file name, and the result arrives in onActivityResult
   * under requestCode.
   */
  public final void pick(int requestCode, boolean create, String type, String title) { Intent intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type); if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title); startActivityForResult(intent, requestCode); }
  public final void refreshAfterPrivacyChange() { render(); }
  /**
   * Reads the snapshot on the calling thread.
   */
  public final List<PaymentRow> rows() { return LedgerSnapshot.read(this); }
  /**
   * Converts dp to pixels with the screen density, rounded; at density 2.5, 22 dp gives 55 px.
   */
  public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  public final void toast(String value) { Toast.makeText(this, Words.t(this, value), Toast.LENGTH_LONG).show(); }
  /**
   * Parses the field's rupee text into paise.
   */
  public static long paise(EditText field) { return amount(field.getText().toString()); }
  /**
   * Commas and the rupee sign are stripped, then the decimal point moves two places. Example:
   * "1,234.5" gives 123450. More than two decimals, as in "0.005", makes longValueExact throw
   * ArithmeticException, and non-numeric text throws NumberFormatException. Results must be above
   * 0 and at most 100,000,000,000,000 paise.
   */
  public static long amount(String value) { long result = new BigDecimal(value.trim().replace(",", "").replace("₹", "")).movePointRight(2).longValueExact(); if (result <= 0 || result > 100_000_000_000_000L) throw new IllegalArgumentException("Enter a positive amount with up to two decimal places"); return result; }
  /**
   * Paise back to rupee text without grouping: 123450 gives "1234.50".
   */
  public static String plain(long paise) { return BigDecimal.valueOf(paise, 2).toPlainString(); }
  /**
   * Epoch milliseconds of local midnight in the device zone.
   */
  public static long dayStart(LocalDate day) { return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
  /**
   * Formats paise as Indian rupees with the en-IN currency format.
   */
  public static String money(long paise) { return NumberFormat.getCurrencyInstance(new Locale("en", "IN")).format(BigDecimal.valueOf(paise, 2)); }
}
