/*
 * Base preference activity that accepts only the fragments listed by getFragmentClasses, routes
 * activity results to GDriveAdapter handlers keyed by request code, and finishes when the top bar
 * icon is clicked. On destroy it clears the views under the first child of the window's root view
 * through ViewUtils.
 */
package com.valtavik.library.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.gdriveadapter.GDriveAdapter;
import com.valtavik.library.view.ViewUtils;

public abstract class AbstractOptionsActivityWithFragment extends AbstractPreferenceActivity implements
    View.OnClickListener, ResultHandlerProvider {

  /**
   * Maps each adapter's request code to the adapter, which is also the id that
   * releaseResultHandler takes.
   */
  private SparseArrayCompat<GDriveAdapter> resultHandlers = new SparseArrayCompat<GDriveAdapter>(3);

  public void handleGoBack(View button) {
    finish();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  protected boolean isValidFragment(String fragmentName) {
    // Compares exact class names, so any fragment missing from the list, including a subclass of a
    // listed fragment, is refused.
    final Class<?>[] fragments = getFragmentClasses();
    for (Class<?> fragm : fragments) {
      if (fragm.getName().equals(fragmentName)) {
        return true;
      }
    }
    return false;
  }

  protected abstract Class<?>[] getFragmentClasses();

  @Override
  public final GDriveAdapter newResultHandler() {
    final GDriveAdapter adapter = new GDriveAdapter(this);
    resultHandlers.append(adapter.getRequestCode(), adapter);
    return adapter;
  }

  @Override
  public final void releaseResultHandler(int handlerId) {
    final GDriveAdapter adapter = resultHandlers.get(handlerId);
    if (adapter != null) {
      resultHandlers.remove(handlerId);
      adapter.release();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    final GDriveAdapter handler = resultHandlers.get(requestCode);
    // A code with no handler, or a result the handler declines, goes to the default handling.
    if (handler == null || !handler.onActivityResult(requestCode, resultCode)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onClick(View button) {
    if (button.getId() == R.id.topBarIconContainer) {
      // The listener is removed before going back, so repeated taps cannot call handleGoBack
      // twice.
      button.setOnClickListener(null);
      handleGoBack(button);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      // Failures such as a first child that is not a ViewGroup are only logged.
      ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();
      viewGroup = (ViewGroup) viewGroup.getChildAt(0);
      ViewUtils.clearView(viewGroup);
    } catch (Exception e) {
      Log.w("Options", "Cannot clear view : " + e.getMessage());
    }
  }
}
