/*
 * Maps sixteen layout resource ids to local indexes 1 to 16 in a static table, then builds the
 * matching generated binding class for an inflated root view after checking the root's tag string.
 * getDataBinder first looks up the index, so layouts outside the table return null; a known layout
 * whose root has no tag, or an unexpected tag, throws instead. getLayoutId turns a root tag back
 * into a layout id by reflection on R.layout, accepting only ids present in the table.
 * collectDependencies names two mappers from other modules to consult alongside this one.
 */
package garlania.android.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import garlania.android.app.databinding.ActivityBarcodeMainBinding;
import garlania.android.app.databinding.ActivitySinglePageBinding;
import garlania.android.app.databinding.AddProfileInfoBinding;
import garlania.android.app.databinding.FragmentAddressShippingCheckoutBinding;
import garlania.android.app.databinding.FragmentClevertapNotificationsBinding;
import garlania.android.app.databinding.FragmentCompleteCheckoutBinding;
import garlania.android.app.databinding.FragmentDeleteUserAccountConsentBinding;
import garlania.android.app.databinding.FragmentEditProfileInfoBinding;
import garlania.android.app.databinding.FragmentMyOrdersBinding;
import garlania.android.app.databinding.FragmentPaymentOptionsCheckoutBinding;
import garlania.android.app.databinding.FragmentPaymentOptionsDialogBinding;
import garlania.android.app.databinding.FragmentPullNotificationsBinding2;
import garlania.android.app.databinding.FragmentSettingsBinding2;
import garlania.android.app.databinding.FragmentSummaryCheckoutBinding;
import garlania.android.app.databinding.FragmentVariantChooserBinding;
import garlania.android.app.databinding.OnePageCheckoutBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for a missing key, so 0 means "not one of these layouts" and the
   * indexes start at 1; adding a layout needs a new put here and a case with the same number
   * below.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(16);

  static {
    layoutIds.put(R.layout.activity_barcode_main, 1);
    layoutIds.put(R.layout.activity_single_page, 2);
    layoutIds.put(R.layout.add_profile_info, 3);
    layoutIds.put(R.layout.fragment_address_shipping_checkout, 4);
    layoutIds.put(R.layout.fragment_clevertap_notifications, 5);
    layoutIds.put(R.layout.fragment_complete_checkout, 6);
    layoutIds.put(R.layout.fragment_delete_user_account_consent, 7);
    layoutIds.put(R.layout.fragment_edit_profile_info, 8);
    layoutIds.put(R.layout.fragment_my_orders, 9);
    layoutIds.put(R.layout.fragment_payment_options_checkout, 10);
    layoutIds.put(R.layout.fragment_payment_options_dialog, 11);
    layoutIds.put(R.layout.fragment_pull_notifications, 12);
    layoutIds.put(R.layout.fragment_settings, 13);
    layoutIds.put(R.layout.fragment_summary_checkout, 14);
    layoutIds.put(R.layout.fragment_variant_chooser, 15);
    layoutIds.put(R.layout.one_page_checkout, 16);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Example: R.layout.fragment_settings gives 13, which selects case 13; an id from any other
    // module gives 0 and falls through to return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root tag must be exactly "layout/<name>_0"; any other non-null value, such as
      // "layout/<name>_1", throws IllegalArgumentException rather than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Each case pairs one index with its expected tag and binding class, and must stay in step
        // with the put for that index in the static block.
        case  1: {
          if ("layout/activity_barcode_main_0".equals(tag)) {
            return new ActivityBarcodeMainBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_barcode_main is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_single_page_0".equals(tag)) {
            return new ActivitySinglePageBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_single_page is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/add_profile_info_0".equals(tag)) {
            return new AddProfileInfoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for add_profile_info is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_address_shipping_checkout_0".equals(tag)) {
            return new FragmentAddressShippingCheckoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_address_shipping_checkout is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/fragment_clevertap_notifications_0".equals(tag)) {
            return new FragmentClevertapNotificationsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_clevertap_notifications is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/fragment_complete_checkout_0".equals(tag)) {
            return new FragmentCompleteCheckoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_complete_checkout is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/fragment_delete_user_account_consent_0".equals(tag)) {
            return new FragmentDeleteUserAccountConsentBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_delete_user_account_consent is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/fragment_edit_profile_info_0".equals(tag)) {
            return new FragmentEditProfileInfoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_edit_profile_info is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/fragment_my_orders_0".equals(tag)) {
            return new FragmentMyOrdersBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_my_orders is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/fragment_payment_options_checkout_0".equals(tag)) {
            return new FragmentPaymentOptionsCheckoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_payment_options_checkout is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/fragment_payment_options_dialog_0".equals(tag)) {
            return new FragmentPaymentOptionsDialogBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_payment_options_dialog is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/fragment_pull_notifications_0".equals(tag)) {
            // Layout fragment_pull_notifications is bound by FragmentPullNotificationsBinding2,
            // just as fragment_settings uses FragmentSettingsBinding2 at case 13.
            return new FragmentPullNotificationsBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_pull_notifications is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/fragment_settings_0".equals(tag)) {
            return new FragmentSettingsBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/fragment_summary_checkout_0".equals(tag)) {
            return new FragmentSummaryCheckoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_summary_checkout is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/fragment_variant_chooser_0".equals(tag)) {
            return new FragmentVariantChooserBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_variant_chooser is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/one_page_checkout_0".equals(tag)) {
            return new OnePageCheckoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for one_page_checkout is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layouts missing from the table, since every case either returns a binding
    // or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before the table is consulted.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; when it is non-null the method still returns null,
      // as no case here builds a binding from several roots.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * The layout id for a root tag "layout/<name>_0" of one of the layouts above, else 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // Example: "layout/fragment_settings_0" passes both checks and substring(7, length - 2) drops
    // the seven characters of "layout/" and the trailing "_0", leaving "fragment_settings".
    if (tag == null || !tag.startsWith("layout/") || !tag.endsWith("_0")) {
      return 0;
    }
    try {
      // getField throws NoSuchFieldException for a name with no R.layout field, such as the empty
      // name left by "layout/_0", so such tags give 0.
      int layoutId = R.layout.class.getField(tag.substring(7, tag.length() - 2)).getInt(null);
      // The id is returned only when it also appears in layoutIds, so a real layout bound by
      // another mapper still yields 0 here.
      return layoutIds.get(layoutId) > 0 ? layoutId : 0;
    } catch (ReflectiveOperationException e) {
      return 0;
    }
  }

  /**
   * These layouts declare no variables: the only binding id is 0, "_all".
   */
  @Override
  public String convertBrIdToString(int localId) {
    // Every other id returns null.
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Both mappers come from other modules; this class lists them but never calls them itself.
    ArrayList<DataBinderMapper> mappers = new ArrayList<DataBinderMapper>(2);
    mappers.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    mappers.add(new privaza.android.ui.DataBinderMapperImpl());
    return mappers;
  }
}
