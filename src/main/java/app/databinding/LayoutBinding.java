/*
 * Binds the children of one inflated layout to typed fields so callers reach each view without
 * repeated lookups. Both inflate methods end in bind, and a caller may also pass an existing root
 * to bind directly. bind fetches each child by id and throws on the first required child that is
 * absent. Only after every check passes does it call the private constructor, so every field
 * except labelTitle is non-null in any instance. The root itself must be a LinearLayout, since
 * bind casts it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import androidx.viewbinding.ViewBindings;

import app.radio.IdRes;
import app.radio.LayoutRes;

import nl.zenrimex.app.GridViewEx;

public final class LayoutBinding {
  /**
   * The same object as layoutContainer, because bind passes the root view for both; getRoot and
   * layoutContainer return one instance.
   */
  private final LinearLayout rootView;

  public final AdView adViewBottom;

  public final AdView adViewTop;

  public final TextView buttonNext;

  public final TextView containerMain;

  public final ImageButton buttonPlay;

  public final WebView webView;

  public final TextView containerPlayer;

  public final Button buttonRefresh;

  public final TextView headerText;

  public final GridViewEx iconArchive;

  public final GridViewEx iconFavorites;

  public final GridViewEx iconPodcasts;

  public final GridViewEx iconProgramma;

  public final GridViewEx iconStations;

  public final TextView coverText;

  public final Button buttonStop;

  public final LinearLayout layoutContainer;

  /**
   * May be null: bind fetches it without a check, so callers must test it before use.
   */
  public final ScrollView labelTitle;

  public final ImageButton buttonMenu;

  public final TextView menuProgramma;

  public final TextView textSubtitle;

  public final ImageButton labelVolume;

  public final SeekBar volumeBar;

  public final ImageView imageView;

  /**
   * Only reachable through bind, which has already checked every argument except labelTitle for
   * null.
   */
  private LayoutBinding(LinearLayout rootView, AdView adViewBottom,
      AdView adViewTop, TextView buttonNext, TextView containerMain,
      ImageButton buttonPlay, WebView webView, TextView containerPlayer,
      Button buttonRefresh, TextView headerText, GridViewEx iconArchive,
      GridViewEx iconFavorites, GridViewEx iconPodcasts, GridViewEx iconProgramma,
      GridViewEx iconStations, TextView coverText, Button buttonStop,
      LinearLayout layoutContainer, ScrollView labelTitle, ImageButton buttonMenu,
      TextView menuProgramma, TextView textSubtitle, ImageButton labelVolume,
      SeekBar volumeBar, ImageView imageView) {
    this.rootView = rootView;
    this.adViewBottom = adViewBottom;
    this.adViewTop = adViewTop;
    this.buttonNext = buttonNext;
    this.containerMain = containerMain;
    this.buttonPlay = buttonPlay;
    this.webView = webView;
    this.containerPlayer = containerPlayer;
    this.buttonRefresh = buttonRefresh;
    this.headerText = headerText;
    this.iconArchive = iconArchive;
    this.iconFavorites = iconFavorites;
    this.iconPodcasts = iconPodcasts;
    this.iconProgramma = iconProgramma;
    this.iconStations = iconStations;
    this.coverText = coverText;
    this.buttonStop = buttonStop;
    this.layoutContainer = layoutContainer;
    this.labelTitle = labelTitle;
    this.buttonMenu = buttonMenu;
    this.menuProgramma = menuProgramma;
    this.textSubtitle = textSubtitle;
    this.labelVolume = labelVolume;
    this.volumeBar = volumeBar;
    this.imageView = imageView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters are not resolved against any
   * container and the root stays unattached.
   */
  public static LayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the root is added to parent here, so that case needs a non-null
   * parent.
   */
  public static LayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout parameters from parent without
    // adding the view; the add happens explicitly below.
    View root = inflater.inflate(LayoutRes.layoutHeader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * ViewBindings.findChildViewById searches the descendants of rootView, so each id must lead to a
   * view of the cast type or the cast throws ClassCastException.
   */
  public static LayoutBinding bind(View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Every failed check breaks out of this labelled block while id still holds the id just tried;
    // reaching the return inside means all required views were found.
    missingId: {
      id = IdRes.adViewBottom;
      AdView adViewBottom = (AdView) ViewBindings.findChildViewById(rootView, id);
      if (adViewBottom == null) {
        break missingId;
      }

      id = IdRes.adViewTop;
      AdView adViewTop = (AdView) ViewBindings.findChildViewById(rootView, id);
      if (adViewTop == null) {
        break missingId;
      }

      id = IdRes.buttonNext;
      TextView buttonNext = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = IdRes.containerMain;
      TextView containerMain = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (containerMain == null) {
        break missingId;
      }

      id = IdRes.buttonPlay;
      ImageButton buttonPlay = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = IdRes.webView;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = IdRes.containerPlayer;
      TextView containerPlayer = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (containerPlayer == null) {
        break missingId;
      }

      id = IdRes.buttonRefresh;
      Button buttonRefresh = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = IdRes.headerText;
      TextView headerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = IdRes.iconArchive;
      GridViewEx iconArchive = (GridViewEx) ViewBindings.findChildViewById(rootView, id);
      if (iconArchive == null) {
        break missingId;
      }

      id = IdRes.iconFavorites;
      GridViewEx iconFavorites = (GridViewEx) ViewBindings.findChildViewById(rootView, id);
      if (iconFavorites == null) {
        break missingId;
      }

      id = IdRes.iconPodcasts;
      GridViewEx iconPodcasts = (GridViewEx) ViewBindings.findChildViewById(rootView, id);
      if (iconPodcasts == null) {
        break missingId;
      }

      id = IdRes.iconProgramma;
      GridViewEx iconProgramma = (GridViewEx) ViewBindings.findChildViewById(rootView, id);
      if (iconProgramma == null) {
        break missingId;
      }

      id = IdRes.iconStations;
      GridViewEx iconStations = (GridViewEx) ViewBindings.findChildViewById(rootView, id);
      if (iconStations == null) {
        break missingId;
      }

      id = IdRes.coverText;
      TextView coverText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (coverText == null) {
        break missingId;
      }

      id = IdRes.buttonStop;
      Button buttonStop = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonStop == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root of any other type throws
      // ClassCastException here, before the remaining checks run.
      LinearLayout layoutContainer = (LinearLayout) rootView;

      // Optional view: no null check.
      ScrollView labelTitle = (ScrollView) ViewBindings.findChildViewById(rootView, IdRes.labelTitle);

      // The labelTitle lookup does not assign id, so id is overwritten here first and a missing
      // buttonMenu is still reported under its own id.
      id = IdRes.buttonMenu;
      ImageButton buttonMenu = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (buttonMenu == null) {
        break missingId;
      }

      id = IdRes.menuProgramma;
      TextView menuProgramma = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (menuProgramma == null) {
        break missingId;
      }

      id = IdRes.textSubtitle;
      TextView textSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textSubtitle == null) {
        break missingId;
      }

      id = IdRes.labelVolume;
      ImageButton labelVolume = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (labelVolume == null) {
        break missingId;
      }

      id = IdRes.volumeBar;
      SeekBar volumeBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (volumeBar == null) {
        break missingId;
      }

      id = IdRes.imageView;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // layoutContainer appears twice, once as the private root and once as its public field.
      return new LayoutBinding(layoutContainer, adViewBottom, adViewTop, buttonNext,
          containerMain, buttonPlay, webView, containerPlayer, buttonRefresh, headerText,
          iconArchive, iconFavorites, iconPodcasts, iconProgramma, iconStations, coverText,
          buttonStop, layoutContainer, labelTitle, buttonMenu, menuProgramma, textSubtitle,
          labelVolume, volumeBar, imageView);
    }
    // getResourceName yields the full package:type/entry name, so the message names the missing
    // view rather than printing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
