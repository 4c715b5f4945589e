/*
 * Wraps the activity_main layout by taking an inflated view tree, finding each required child view
 * by its R.id constant, and holding the results in public final fields so callers need no
 * findViewById calls of their own. Both inflate overloads end in bind, the only caller of the
 * private constructor, so every instance has all of its fields set to views that were found. The
 * first id that cannot be found stops bind with a NullPointerException naming it, and no partial
 * binding is returned. The root view must be a LinearLayout for the final cast to succeed.
 */
package ro.norleza.awbscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ro.norleza.awbscanner.R;

/**
 * Instances do not change once built: every field is final, is set once in the constructor, and no
 * method reassigns it.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which is the one method the ViewBinding
   * interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is the child view with the same id. Its declared type must be the
   * view's class in the layout or a supertype of it, otherwise bind fails with a
   * ClassCastException at that lookup instead of the missing-view exception.
   */
  @NonNull
  public final LinearLayout acasaSus;

  @NonNull
  public final TextView awb;

  @NonNull
  public final TextView badge;

  @NonNull
  public final MaterialButton btnActions;

  @NonNull
  public final MaterialButton btnBatch;

  @NonNull
  public final MaterialButton btnCamera;

  /**
   * Declared as TextView, not a button class, so only TextView members are reachable through this
   * field even though the name starts with btn; click listeners still work because TextView
   * inherits them from View.
   */
  @NonNull
  public final TextView btnCompact;

  @NonNull
  public final MaterialButton btnFoto;

  @NonNull
  public final MaterialButton btnHold;

  /**
   * A plain Button, unlike the MaterialButton fields around it, so MaterialButton-specific setters
   * are not available here without a cast.
   */
  @NonNull
  public final Button btnLookup;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final Button btnPick;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final TextView btnTotMeniul;

  @NonNull
  public final LinearLayout card;

  @NonNull
  public final LinearLayout cardHead;

  @NonNull
  public final LinearLayout codBox;

  @NonNull
  public final TextView codValue;

  @NonNull
  public final TextView deliveryStatus;

  @NonNull
  public final TextView initiale;

  /**
   * The only EditText in the binding, so this is the one field with typed access to editable text
   * through getText.
   */
  @NonNull
  public final EditText input;

  @NonNull
  public final TextView items;

  @NonNull
  public final LinearLayout itemsBox;

  @NonNull
  public final LinearLayout lucruAzi;

  @NonNull
  public final LinearLayout lucruGrid;

  @NonNull
  public final TextView offlineBanner;

  @NonNull
  public final TextView order;

  @NonNull
  public final TextView pending;

  @NonNull
  public final LinearLayout pickBand;

  /**
   * pickBar and progress are the two ProgressBar fields; they are separate views, and updating one
   * does not affect the other.
   */
  @NonNull
  public final ProgressBar pickBar;

  @NonNull
  public final LinearLayout pickFooter;

  @NonNull
  public final TextView pickFraction;

  @NonNull
  public final TextView pickHint;

  @NonNull
  public final TextView pickLabel;

  @NonNull
  public final TextView pickStatus;

  @NonNull
  public final MaterialButton pickStatusBtn;

  @NonNull
  public final TextView pregatitaDe;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout quickLinks;

  @NonNull
  public final TextView recentAll;

  @NonNull
  public final LinearLayout recentBox;

  @NonNull
  public final LinearLayout recentHead;

  @NonNull
  public final TextView recentTitle;

  @NonNull
  public final LinearLayout statOm;

  @NonNull
  public final TextView statOmCifra;

  @NonNull
  public final TextView statOmEticheta;

  @NonNull
  public final TextView statOmUnit;

  @NonNull
  public final LinearLayout statSt;

  @NonNull
  public final TextView statStCifra;

  @NonNull
  public final TextView statStCod;

  @NonNull
  public final TextView statStEticheta;

  @NonNull
  public final TextView statStUnit;

  @NonNull
  public final TextView statiaTa;

  @NonNull
  public final LinearLayout statieAzi;

  @NonNull
  public final LinearLayout statiiPanou;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView store;

  @NonNull
  public final TextView testBadge;

  @NonNull
  public final TextView todayCount;

  @NonNull
  public final TextView updateBanner;

  /**
   * Private, so bind is the only way to build an instance. The argument order must match the call
   * in bind exactly, because many neighbouring parameters share a type (TextView, LinearLayout,
   * MaterialButton) and a swapped pair would still compile but bind the wrong views.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout acasaSus,
      @NonNull TextView awb, @NonNull TextView badge, @NonNull MaterialButton btnActions,
      @NonNull MaterialButton btnBatch, @NonNull MaterialButton btnCamera,
      @NonNull TextView btnCompact, @NonNull MaterialButton btnFoto, @NonNull MaterialButton btnHold,
      @NonNull Button btnLookup, @NonNull TextView btnMenu, @NonNull Button btnPick,
      @NonNull MaterialButton btnSearch, @NonNull TextView btnTotMeniul, @NonNull LinearLayout card,
      @NonNull LinearLayout cardHead, @NonNull LinearLayout codBox, @NonNull TextView codValue,
      @NonNull TextView deliveryStatus, @NonNull TextView initiale, @NonNull EditText input,
      @NonNull TextView items, @NonNull LinearLayout itemsBox, @NonNull LinearLayout lucruAzi,
      @NonNull LinearLayout lucruGrid, @NonNull TextView offlineBanner, @NonNull TextView order,
      @NonNull TextView pending, @NonNull LinearLayout pickBand, @NonNull ProgressBar pickBar,
      @NonNull LinearLayout pickFooter, @NonNull TextView pickFraction, @NonNull TextView pickHint,
      @NonNull TextView pickLabel, @NonNull TextView pickStatus,
      @NonNull MaterialButton pickStatusBtn, @NonNull TextView pregatitaDe,
      @NonNull ProgressBar progress, @NonNull LinearLayout quickLinks, @NonNull TextView recentAll,
      @NonNull LinearLayout recentBox, @NonNull LinearLayout recentHead,
      @NonNull TextView recentTitle, @NonNull LinearLayout statOm, @NonNull TextView statOmCifra,
      @NonNull TextView statOmEticheta, @NonNull TextView statOmUnit, @NonNull LinearLayout statSt,
      @NonNull TextView statStCifra, @NonNull TextView statStCod, @NonNull TextView statStEticheta,
      @NonNull TextView statStUnit, @NonNull TextView statiaTa, @NonNull LinearLayout statieAzi,
      @NonNull LinearLayout statiiPanou, @NonNull TextView status, @NonNull TextView store,
      @NonNull TextView testBadge, @NonNull TextView todayCount,
      @NonNull TextView updateBanner) {
    // Stores each argument unchanged with no checks, because bind has already verified that every
    // view is non-null before calling.
    this.rootView = rootView;
    this.acasaSus = acasaSus;
    this.awb = awb;
    this.badge = badge;
    this.btnActions = btnActions;
    this.btnBatch = btnBatch;
    this.btnCamera = btnCamera;
    this.btnCompact = btnCompact;
    this.btnFoto = btnFoto;
    this.btnHold = btnHold;
    this.btnLookup = btnLookup;
    this.btnMenu = btnMenu;
    this.btnPick = btnPick;
    this.btnSearch = btnSearch;
    this.btnTotMeniul = btnTotMeniul;
    this.card = card;
    this.cardHead = cardHead;
    this.codBox = codBox;
    this.codValue = codValue;
    this.deliveryStatus = deliveryStatus;
    this.initiale = initiale;
    this.input = input;
    this.items = items;
    this.itemsBox = itemsBox;
    this.lucruAzi = lucruAzi;
    this.lucruGrid = lucruGrid;
    this.offlineBanner = offlineBanner;
    this.order = order;
    this.pending = pending;
    this.pickBand = pickBand;
    this.pickBar = pickBar;
    this.pickFooter = pickFooter;
    this.pickFraction = pickFraction;
    this.pickHint = pickHint;
    this.pickLabel = pickLabel;
    this.pickStatus = pickStatus;
    this.pickStatusBtn = pickStatusBtn;
    this.pregatitaDe = pregatitaDe;
    this.progress = progress;
    this.quickLinks = quickLinks;
    this.recentAll = recentAll;
    this.recentBox = recentBox;
    this.recentHead = recentHead;
    this.recentTitle = recentTitle;
    this.statOm = statOm;
    this.statOmCifra = statOmCifra;
    this.statOmEticheta = statOmEticheta;
    this.statOmUnit = statOmUnit;
    this.statSt = statSt;
    this.statStCifra = statStCifra;
    this.statStCod = statStCod;
    this.statStEticheta = statStEticheta;
    this.statStUnit = statStUnit;
    this.statiaTa = statiaTa;
    this.statieAzi = statieAzi;
    this.statiiPanou = statiiPanou;
    this.status = status;
    this.store = store;
    this.testBadge = testBadge;
    this.todayCount = todayCount;
    this.updateBanner = updateBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate(inflater, null, false). With no parent, the inflater builds no
   * LayoutParams for the root, and the caller must attach the root to a hierarchy itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_main and binds it. When attachToParent is true, parent must not be null,
   * because the root is added with parent.addView. When it is false, parent may be null and only
   * shapes the LayoutParams the root receives.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root and not parent.
    // If it were true, bind would receive parent, search it, and cast it to LinearLayout instead
    // of the layout root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching happens only after inflation has succeeded, and addView places the root after
    // parent's existing children.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a required view is missing, the root is already attached
    // to parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Expects the root of an activity_main tree: rootView is searched for each required id and then
   * cast to LinearLayout. It can also be called directly on a view that was inflated without the
   * inflate methods here.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The labeled block lets every failed lookup jump with one break to the shared error code
    // after it; reaching the return at the end of the block means all ids were found. Lookups run
    // in field order, so when several views are missing, only the first in that order is reported.
    // Example: if acasaSus and awb are found but badge is not, id stays at R.id.badge and the
    // message ends in id/badge.
    missingId: {
      // findChildViewById searches beneath rootView and returns null when nothing matches. Its
      // result is cast to the local's declared type on assignment, which is where a view of an
      // unexpected class would throw.
      id = R.id.acasaSus;
      LinearLayout acasaSus = ViewBindings.findChildViewById(rootView, id);
      if (acasaSus == null) {
        break missingId;
      }

      id = R.id.awb;
      TextView awb = ViewBindings.findChildViewById(rootView, id);
      if (awb == null) {
        break missingId;
      }

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.btnActions;
      MaterialButton btnActions = ViewBindings.findChildViewById(rootView, id);
      if (btnActions == null) {
        break missingId;
      }

      id = R.id.btnBatch;
      MaterialButton btnBatch = ViewBindings.findChildViewById(rootView, id);
      if (btnBatch == null) {
        break missingId;
      }

      id = R.id.btnCamera;
      MaterialButton btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnCompact;
      TextView btnCompact = ViewBindings.findChildViewById(rootView, id);
      if (btnCompact == null) {
        break missingId;
      }

      id = R.id.btnFoto;
      MaterialButton btnFoto = ViewBindings.findChildViewById(rootView, id);
      if (btnFoto == null) {
        break missingId;
      }

      id = R.id.btnHold;
      MaterialButton btnHold = ViewBindings.findChildViewById(rootView, id);
      if (btnHold == null) {
        break missingId;
      }

      id = R.id.btnLookup;
      Button btnLookup = ViewBindings.findChildViewById(rootView, id);
      if (btnLookup == null) {
        break missingId;
      }

      // Looked up as a TextView, so any TextView subclass carrying this id passes the check, a
      // Button included.
      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnPick;
      Button btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnTotMeniul;
      TextView btnTotMeniul = ViewBindings.findChildViewById(rootView, id);
      if (btnTotMeniul == null) {
        break missingId;
      }

      id = R.id.card;
      LinearLayout card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardHead;
      LinearLayout cardHead = ViewBindings.findChildViewById(rootView, id);
      if (cardHead == null) {
        break missingId;
      }

      id = R.id.codBox;
      LinearLayout codBox = ViewBindings.findChildViewById(rootView, id);
      if (codBox == null) {
        break missingId;
      }

      id = R.id.codValue;
      TextView codValue = ViewBindings.findChildViewById(rootView, id);
      if (codValue == null) {
        break missingId;
      }

      id = R.id.deliveryStatus;
      TextView deliveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (deliveryStatus == null) {
        break missingId;
      }

      id = R.id.initiale;
      TextView initiale = ViewBindings.findChildViewById(rootView, id);
      if (initiale == null) {
        break missingId;
      }

      // The view with id input must be an EditText or a subclass of it; a plain TextView with that
      // id would fail the cast on this assignment.
      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.items;
      TextView items = ViewBindings.findChildViewById(rootView, id);
      if (items == null) {
        break missingId;
      }

      id = R.id.itemsBox;
      LinearLayout itemsBox = ViewBindings.findChildViewById(rootView, id);
      if (itemsBox == null) {
        break missingId;
      }

      id = R.id.lucruAzi;
      LinearLayout lucruAzi = ViewBindings.findChildViewById(rootView, id);
      if (lucruAzi == null) {
        break missingId;
      }

      id = R.id.lucruGrid;
      LinearLayout lucruGrid = ViewBindings.findChildViewById(rootView, id);
      if (lucruGrid == null) {
        break missingId;
      }

      id = R.id.offlineBanner;
      TextView offlineBanner = ViewBindings.findChildViewById(rootView, id);
      if (offlineBanner == null) {
        break missingId;
      }

      id = R.id.order;
      TextView order = ViewBindings.findChildViewById(rootView, id);
      if (order == null) {
        break missingId;
      }

      id = R.id.pending;
      TextView pending = ViewBindings.findChildViewById(rootView, id);
      if (pending == null) {
        break missingId;
      }

      id = R.id.pickBand;
      LinearLayout pickBand = ViewBindings.findChildViewById(rootView, id);
      if (pickBand == null) {
        break missingId;
      }

      id = R.id.pickBar;
      ProgressBar pickBar = ViewBindings.findChildViewById(rootView, id);
      if (pickBar == null) {
        break missingId;
      }

      id = R.id.pickFooter;
      LinearLayout pickFooter = ViewBindings.findChildViewById(rootView, id);
      if (pickFooter == null) {
        break missingId;
      }

      id = R.id.pickFraction;
      TextView pickFraction = ViewBindings.findChildViewById(rootView, id);
      if (pickFraction == null) {
        break missingId;
      }

      id = R.id.pickHint;
      TextView pickHint = ViewBindings.findChildViewById(rootView, id);
      if (pickHint == null) {
        break missingId;
      }

      id = R.id.pickLabel;
      TextView pickLabel = ViewBindings.findChildViewById(rootView, id);
      if (pickLabel == null) {
        break missingId;
      }

      id = R.id.pickStatus;
      TextView pickStatus = ViewBindings.findChildViewById(rootView, id);
      if (pickStatus == null) {
        break missingId;
      }

      id = R.id.pickStatusBtn;
      MaterialButton pickStatusBtn = ViewBindings.findChildViewById(rootView, id);
      if (pickStatusBtn == null) {
        break missingId;
      }

      id = R.id.pregatitaDe;
      TextView pregatitaDe = ViewBindings.findChildViewById(rootView, id);
      if (pregatitaDe == null) {
        break missingId;
      }

      // Looked up independently of pickBar, and both must exist even when one is hidden, since a
      // view set to GONE stays in the tree and is still found.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.quickLinks;
      LinearLayout quickLinks = ViewBindings.findChildViewById(rootView, id);
      if (quickLinks == null) {
        break missingId;
      }

      id = R.id.recentAll;
      TextView recentAll = ViewBindings.findChildViewById(rootView, id);
      if (recentAll == null) {
        break missingId;
      }

      id = R.id.recentBox;
      LinearLayout recentBox = ViewBindings.findChildViewById(rootView, id);
      if (recentBox == null) {
        break missingId;
      }

      id = R.id.recentHead;
      LinearLayout recentHead = ViewBindings.findChildViewById(rootView, id);
      if (recentHead == null) {
        break missingId;
      }

      id = R.id.recentTitle;
      TextView recentTitle = ViewBindings.findChildViewById(rootView, id);
      if (recentTitle == null) {
        break missingId;
      }

      id = R.id.statOm;
      LinearLayout statOm = ViewBindings.findChildViewById(rootView, id);
      if (statOm == null) {
        break missingId;
      }

      id = R.id.statOmCifra;
      TextView statOmCifra = ViewBindings.findChildViewById(rootView, id);
      if (statOmCifra == null) {
        break missingId;
      }

      id = R.id.statOmEticheta;
      TextView statOmEticheta = ViewBindings.findChildViewById(rootView, id);
      if (statOmEticheta == null) {
        break missingId;
      }

      id = R.id.statOmUnit;
      TextView statOmUnit = ViewBindings.findChildViewById(rootView, id);
      if (statOmUnit == null) {
        break missingId;
      }

      id = R.id.statSt;
      LinearLayout statSt = ViewBindings.findChildViewById(rootView, id);
      if (statSt == null) {
        break missingId;
      }

      id = R.id.statStCifra;
      TextView statStCifra = ViewBindings.findChildViewById(rootView, id);
      if (statStCifra == null) {
        break missingId;
      }

      id = R.id.statStCod;
      TextView statStCod = ViewBindings.findChildViewById(rootView, id);
      if (statStCod == null) {
        break missingId;
      }

      id = R.id.statStEticheta;
      TextView statStEticheta = ViewBindings.findChildViewById(rootView, id);
      if (statStEticheta == null) {
        break missingId;
      }

      id = R.id.statStUnit;
      TextView statStUnit = ViewBindings.findChildViewById(rootView, id);
      if (statStUnit == null) {
        break missingId;
      }

      id = R.id.statiaTa;
      TextView statiaTa = ViewBindings.findChildViewById(rootView, id);
      if (statiaTa == null) {
        break missingId;
      }

      id = R.id.statieAzi;
      LinearLayout statieAzi = ViewBindings.findChildViewById(rootView, id);
      if (statieAzi == null) {
        break missingId;
      }

      id = R.id.statiiPanou;
      LinearLayout statiiPanou = ViewBindings.findChildViewById(rootView, id);
      if (statiiPanou == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.store;
      TextView store = ViewBindings.findChildViewById(rootView, id);
      if (store == null) {
        break missingId;
      }

      id = R.id.testBadge;
      TextView testBadge = ViewBindings.findChildViewById(rootView, id);
      if (testBadge == null) {
        break missingId;
      }

      id = R.id.todayCount;
      TextView todayCount = ViewBindings.findChildViewById(rootView, id);
      if (todayCount == null) {
        break missingId;
      }

      // This is the last check. Once it passes, every local above is non-null, as the
      // constructor's @NonNull parameters require.
      id = R.id.updateBanner;
      TextView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after every lookup has succeeded, so a root of
      // another type that still contains all the ids throws ClassCastException here rather than
      // the missing-view error.
      return new ActivityMainBinding((LinearLayout) rootView, acasaSus, awb, badge, btnActions,
          btnBatch, btnCamera, btnCompact, btnFoto, btnHold, btnLookup, btnMenu, btnPick, btnSearch,
          btnTotMeniul, card, cardHead, codBox, codValue, deliveryStatus, initiale, input, items,
          itemsBox, lucruAzi, lucruGrid, offlineBanner, order, pending, pickBand, pickBar,
          pickFooter, pickFraction, pickHint, pickLabel, pickStatus, pickStatusBtn, pregatitaDe,
          progress, quickLinks, recentAll, recentBox, recentHead, recentTitle, statOm, statOmCifra,
          statOmEticheta, statOmUnit, statSt, statStCifra, statStCod, statStEticheta, statStUnit,
          statiaTa, statieAzi, statiiPanou, status, store, testBadge, todayCount, updateBanner);
    }
    // Reached only through a break. At that point id holds the constant of the failed lookup, and
    // getResourceName turns it into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a binding that lacks any of
    // its views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
