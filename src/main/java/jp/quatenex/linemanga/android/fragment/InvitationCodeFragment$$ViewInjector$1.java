/*
 * Debounced click listener on the header's right image. Each click calls the fragment's close,
 * which pops the back stack.
 */
package jp.quatenex.linemanga.android.fragment;

/*package*/ final class InvitationCodeFragment$$ViewInjector$1 extends butterknife.internal.DebouncingOnClickListener {
  /*package*/ InvitationCodeFragment$$ViewInjector$1(InvitationCodeFragment$$ViewInjector ViewInjector, jp.quatenex.linemanga.android.fragment.InvitationCodeFragment fragment) {
    this.injector = ViewInjector;
    this.fragment = fragment;
  }

  private final InvitationCodeFragment$$ViewInjector injector;

  private final jp.quatenex.linemanga.android.fragment.InvitationCodeFragment fragment;

  @Override public void doClick(android.view.View view) {
    fragment.close();
  }
}
