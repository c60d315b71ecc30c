/*
 * Hosts one tab's content as a child fragment: the tab type stored by createArguments chooses
 * which in-tab fragment onCreate places into the R.id.fragment container of the fragment_tab_root
 * layout, and onActivityResult passes activity results on to the children.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.R;

public class RootTabFragment extends Fragment {

    public static Bundle createArguments(LineMangaBaseTabActivity.TabType type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_tab_type", type);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On re-creation the child fragment manager restores the existing child, so adding another
        // here would duplicate it.
        if (savedInstanceState != null) return;

        LineMangaBaseTabActivity.TabType type = (LineMangaBaseTabActivity.TabType) getArguments()
            .getSerializable("key_tab_type");

        // A tab type with no case leaves this null, and no child is added.
        BaseInTabFragment baseInTabFragment = null;
        switch (type) {
            case HOME:
                baseInTabFragment = new HomeFragment();
                break;
            case FREE:
                baseInTabFragment = new FreeTabFragment();
                break;
            case STORE:
                baseInTabFragment = new BookStoreFragment();
                break;
            case BOOKSHELF:
                baseInTabFragment = new BookShelfFragment();
                break;
            case INDIES:
                baseInTabFragment = new IndiesTabFragment();
                break;
        }

        if (baseInTabFragment != null) {
            FragmentTransaction trans = this.getChildFragmentManager().beginTransaction();
            // The child is tagged with its simple class name, so it can be looked up by that tag
            // later.
            trans.replace(R.id.fragment, baseInTabFragment,
                baseInTabFragment.getClass().getSimpleName());
            // Allows the commit even after the host's state has been saved, accepting that the
            // transaction may then be lost.
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(jp.linebd.lbdmanga.R.layout.fragment_tab_root, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList == null || fragmentList.size() == 0) {
            return;
        }

        // Null entries and children that are detached or being removed are skipped; all others
        // receive the result unchanged.
        for (Fragment fragment : fragmentList) {
            if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
                continue;
            }
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
