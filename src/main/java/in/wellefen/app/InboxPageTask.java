package in.wellefen.app;

// Kind 0 opens a help page; any other kind hands the page back to the inbox.
public final class InboxPageTask implements Runnable {
    public final int kind;
    public final InboxActivity activity;
    public final int page;

    public InboxPageTask(int page, int kind, InboxActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.page = page;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HelpCenter.page(activity, page, false);
                break;
            // Every nonzero kind takes this path, not just 1, and reports the page to the inbox as
            // a failed render.
            default:
                InboxActivity.onRenderFailed(activity, page);
                break;
        }
    }
}
