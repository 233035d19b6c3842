/*
 * Lets the player choose a solitaire game type and its options from spinners and checkboxes,
 * stores those choices in the default shared preferences, and turns them into a SolitaireGameRules
 * that it passes to the activity. show() fills the spinners from array resources, restores the
 * stored positions and wires the listeners. Changing the game type calls updateRowVisibility,
 * which shows only the rows that matter for that type. Pressing start calls saveSelections, maps
 * the positions to a variant id through getVariantId and fills in the rules. The static loadRules
 * rebuilds the same rules from preferences alone, so its keys must match the ones saveSelections
 * writes.
 */
package com.valtavik.solitaire.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.WebViewDialog;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;

import java.lang.ref.WeakReference;

/**
 * Handles clicks and spinner selections for its own views. Each handler first resolves the
 * activity through activityRef and does nothing once it has been collected.
 */
public class StartGameDialog extends Dialog implements TextWatcher, android.view.View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Default shared preferences, used by show, updateRowVisibility, saveSelections and onClick.
     * Spinner positions are stored as decimal strings and parsed with Integer.valueOf, so a stored
     * value that is not a number throws NumberFormatException.
     */
    private final SharedPreferences prefs;

    /**
     * Held weakly so the dialog does not keep the activity alive. show and onClick return early
     * when get() yields null.
     */
    private WeakReference<SolitaireActivity> activityRef;

    /**
     * The most recently opened help dialog. It is null until the rules help is first opened, and
     * it is held weakly, so callers must check both the field and get().
     */
    private WeakReference<Dialog> helpDialog;

    public StartGameDialog(SolitaireActivity activity) {
        super(activity, ViewUtils.getDialogTheme());

        activityRef = new WeakReference<>(activity);

        Context mContext = activity.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // requestFeature must run before setContentView, otherwise Android throws, so the order of
        // these steps matters.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.startgame);

        // Gravity and margin are written into the window's attribute object here, before the
        // dialog is first shown.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        boolean isLandscape = getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // on short landscape screens pin the dialog to the top
        if (isLandscape && CompatUtils.getDisplaySize(activity.getWindowManager().getDefaultDisplay()).y < 500) {
            params.gravity = Gravity.TOP;
            params.verticalMargin = 0f;
        }
    }

    @Override
    public void show() {

        // If the activity is gone, the dialog is not shown at all and none of the views are set
        // up.
        SolitaireActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // margins for AlertDialog with custom view
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)findViewById(R.id.startGameContainer)
                .getLayoutParams();
        // A dimension of 0 leaves the layout's own side margins in place. Only a positive value
        // overrides them.
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.alert_dialog_margin);
        if (margin > 0) {
            params.leftMargin = margin;
            params.rightMargin = margin;
        }

        Spinner s = (Spinner)findViewById(R.id.suitsNum);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.suitsNum, R.layout.startgame_dialog_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setOnItemSelectedListener(this);

        // The suits spinner gets its listener before its selection is restored. The stored
        // position must be a valid index into the suitsNum array.
        int suitsNumPosition = Integer.valueOf(prefs.getString("suitsNumPref_", "0"));
        s.setSelection(suitsNumPosition);

        // This adapter is replaced in updateRowVisibility for Classic, Canfield, Kings and
        // Pyramid, and Pyramid uses a different array there. The stored card count is therefore
        // restored per type, not here.
        s = (Spinner)findViewById(R.id.cardNum);
        adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.cardNum, R.layout.startgame_dialog_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);

        s = (Spinner)findViewById(R.id.form);
        adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.form, R.layout.startgame_dialog_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);

        s = (Spinner)findViewById(R.id.freeCellsNum);
        adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.tempSlotNum, R.layout.startgame_dialog_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setOnItemSelectedListener(this);

        int freeCellsSelected = Integer.valueOf(prefs.getString("tempSlotNum", "0"));
        s.setSelection(freeCellsSelected);

        s = (Spinner)findViewById(R.id.gameType);
        adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.gameType, R.layout.startgame_dialog_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);

        // The listener is attached before setSelection. The explicit updateRowVisibility call then
        // sets the rows for the stored type at once, instead of waiting for the spinner's
        // selection callback.
        int gameTypeSelected = Integer.valueOf(prefs.getString("gameTypeSelect_", "0"));
        s.setOnItemSelectedListener(this);
        s.setSelection(gameTypeSelected);
        updateRowVisibility(gameTypeSelected);

        // The cardNum listener is attached only after updateRowVisibility may have swapped its
        // adapter. onItemSelected ignores every id except gameType anyway.
        s = (Spinner)findViewById(R.id.cardNum);
        s.setOnItemSelectedListener(this);

        findViewById(R.id.startButton).setOnClickListener(this);
        findViewById(R.id.closeButton).setOnClickListener(this);

        ((CheckBox)findViewById(R.id.winnable))
                .setChecked(prefs.getBoolean("winnable_", false));

        findViewById(R.id.moreRulesLink).setOnClickListener(this);
        findViewById(R.id.showGameRules).setOnClickListener(this);

        // super.show runs after every view is configured. The start button gets focus afterwards,
        // so keyboard or D-pad users can confirm straight away.
        super.show();

        if (!DeviceUtils.isTouchDevice(getContext())) {
            findViewById(R.id.startButton).requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        SolitaireActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // Branches on the clicked view's id: start, more rules, show rules or close.
        if (v.getId() == R.id.startButton) {

            // Saving first means a later loadRules call sees the same choices that are used below.
            saveSelections();

            Spinner gameTypeSpinner = (Spinner)findViewById(R.id.gameType);
            Spinner suitsSpinner = (Spinner)findViewById(R.id.suitsNum);
            Spinner cardNumSpinner = (Spinner)findViewById(R.id.cardNum);
            Spinner freeCellsSpinner = (Spinner)findViewById(R.id.freeCellsNum);
            Spinner formSpinner = (Spinner)findViewById(R.id.form);
            CheckBox gapsModeCb = (CheckBox)findViewById(R.id.beforeAfterMode);
            CheckBox winnableCb = (CheckBox)findViewById(R.id.winnable);

            // These are raw positions. The variant id gets them unchanged, while the rules get
            // counts converted by packsForSuits and freeCellsForSlots. For example, FreeCell (type
            // 2) with slot position 1 gives variant 6 and 3 free cells.
            int suits = suitsSpinner.getSelectedItemPosition();
            int slots = freeCellsSpinner.getSelectedItemPosition();
            int variant = getVariantId(gameTypeSpinner.getSelectedItemPosition(),
                    cardNumSpinner.getSelectedItemPosition(),
                    suitsSpinner.getSelectedItemPosition(),
                    freeCellsSpinner.getSelectedItemPosition(),
                    formSpinner.getSelectedItemPosition(),
                    gapsModeCb.isChecked());

            SolitaireGameRules rules = new SolitaireGameRules(variant);
            // Card count position 1 deals 3 cards with 2 open Pyramid cards. Any other position
            // deals 1 card with 3 open Pyramid cards, the same pairing loadRules uses.
            rules.setNumOpenCards(cardNumSpinner.getSelectedItemPosition() == 1 ? 3 : 1);
            // The column-colour preference comes from its own key for FreeCell and for Kings, and
            // from a shared key for every other type. Each key defaults to true.
            if (rules.isFreeCell()) {
                rules.setAlternateColumnColors(prefs.getBoolean("alternateColumnColorsFreeCell", true));
            } else if (rules.isKings()) {
                rules.setAlternateColumnColors(prefs.getBoolean("kingsAlternateColumnColors", true));
            } else {
                rules.setAlternateColumnColors(prefs.getBoolean("alternateColumnColors", true));
            }
            if (rules.isGaps()) {
                // When getGameType() returns 17, twos are placed automatically whatever the
                // preference says. loadRules makes the same test against the variant id.
                rules.setGapsAutoPlaceTwos(rules.getGameType() == 17
                    || prefs.getBoolean("gapsAutoPlaceTwos", false));
            }
            rules.setStartWithAKing(prefs.getBoolean("startWithAKing", true));
            rules.setAutoOpenColumnCard(prefs.getBoolean("autoOpenColumnCard", true));
            // Pyramid defaults to showing blocked cards and TriPeaks to hiding them. Other types
            // keep whatever value SolitaireGameRules starts with.
            if (rules.isPyramid()) {
                rules.setHidePyramidBlockedCards(prefs.getBoolean("hideBlockedCards", false));
            } else if (rules.isTriPeaks()) {
                rules.setHidePyramidBlockedCards(prefs.getBoolean("triPeaksHideBlockedCards", true));
            }
            rules.setNumPyramidOpen(cardNumSpinner.getSelectedItemPosition() != 1 ? 3 : 2);
            rules.setSpiderAllowToDealOnEmpty(prefs.getBoolean("spiderAllowToDealOnEmpty", false));
            rules.setCanfieldHideStock(prefs.getBoolean("hideStockCards", true));
            // A checked winnable box counts only for Klondike rules. Every other type gets false.
            rules.setWinnable(rules.isKlondike() && winnableCb.isChecked());
            // The variant decides which preference key getMaxPackFinished reads.
            rules.setMaxPackFinished(getMaxPackFinished(prefs, variant));
            rules.setSpiderNumSuits(packsForSuits(suits));
            rules.setNumFreeCells(freeCellsForSlots(slots));

            // cancel goes through dismiss, which also closes any open help dialog before the game
            // starts.
            cancel();

            activity.startGame(rules);

        } else if (v.getId() == R.id.moreRulesLink) {
            // Saving before leaving keeps the chosen type and options when the options screen
            // returns. The else branch covers position 1, which is Spider.
            saveSelections();

            Spinner gameTypeSpinner = (Spinner)findViewById(R.id.gameType);

            if (gameTypeSpinner.getSelectedItemPosition() == 0) {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesClassicPref",
                    getClass().getSimpleName());
            } else if (gameTypeSpinner.getSelectedItemPosition() == 2) {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesFreeCellPref",
                    getClass().getSimpleName());
            } else if (gameTypeSpinner.getSelectedItemPosition() == 3) {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesPyramidPref",
                    getClass().getSimpleName());
            } else if (gameTypeSpinner.getSelectedItemPosition() == 4) {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesCanfieldPref",
                    getClass().getSimpleName());
            } else if (gameTypeSpinner.getSelectedItemPosition() == 5) {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesTriPeaksPref",
                    getClass().getSimpleName());
            } else if (gameTypeSpinner.getSelectedItemPosition() == 6) {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesKingsPref",
                    getClass().getSimpleName());
            } else if (gameTypeSpinner.getSelectedItemPosition() == 7) {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesGapsPref",
                    getClass().getSimpleName());
            } else {
                OptionsPrefsUtils.openOptionsScreen(activity, "rulesSpiderPref",
                    getClass().getSimpleName());
            }
        } else if (v.getId() == R.id.showGameRules) {
            // Any earlier help dialog is closed first, so helpDialog only ever tracks the one that
            // is showing.
            dismissHelpDialog();

            saveSelections();

            Spinner gameTypeSpinner = (Spinner)findViewById(R.id.gameType);

            String url;
            // The language selects which help page variant to load. The type-to-page mapping
            // matches the more-rules branch, with position 1 and any other position falling to
            // Spider.
            String lang = LocaleHelper.getLanguage();
            if (gameTypeSpinner.getSelectedItemPosition() == 0) {
                url = SolitaireActivity.classicHelpUrl(lang);
            } else if (gameTypeSpinner.getSelectedItemPosition() == 2) {
                url = SolitaireActivity.freeCellHelpUrl(lang);
            } else if (gameTypeSpinner.getSelectedItemPosition() == 3) {
                url = SolitaireActivity.pyramidHelpUrl(lang);
            } else if (gameTypeSpinner.getSelectedItemPosition() == 4) {
                url = SolitaireActivity.canFieldHelpUrl(lang);
            } else if (gameTypeSpinner.getSelectedItemPosition() == 5) {
                url = SolitaireActivity.triPeaksHelpUrl(lang);
            } else if (gameTypeSpinner.getSelectedItemPosition() == 6) {
                url = SolitaireActivity.kingsHelpUrl(lang);
            } else if (gameTypeSpinner.getSelectedItemPosition() == 7) {
                url = SolitaireActivity.gapsHelpUrl(lang);
            } else {
                url = SolitaireActivity.spiderHelpUrl(lang);
            }

            // The dialog title is the helpDialog string formatted with the app name.
            String title = activity.getString(R.string.helpDialog,
                    activity.getText(R.string.app_name));

            Dialog dialog = new WebViewDialog(
                    activity, url, ViewUtils.getFullscreenTheme(false), false, title);
            helpDialog = new WeakReference<>(dialog);
            dialog.show();
        } else if (v.getId() == R.id.closeButton) {
            cancel();
        }
    }

    /**
     * Dismissing this dialog also dismisses the help dialog, so the help page does not stay on
     * screen over the game.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        dismissHelpDialog();
    }

    private void dismissHelpDialog() {
        // Does nothing if help was never opened or its dialog has been collected.
        if (helpDialog != null && helpDialog.get() != null) {
            helpDialog.get().dismiss();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only the game type spinner changes the layout. Other spinners keep their positions until
     * saveSelections stores them.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.gameType) {
            updateRowVisibility(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows the rows for the given type position and hides the rest. Rows set to INVISIBLE keep
     * their space, while GONE rows collapse. For types that use a card count, the cardNum adapter
     * is rebuilt and that type's own stored position is restored, so switching types discards any
     * unsaved card-count choice. A position outside 0–7 leaves every row as it was.
     */
    private void updateRowVisibility(int gameTypeSelected) {
        if (gameTypeSelected == 0) {
            findViewById(R.id.suitsRow).setVisibility(View.GONE);
            findViewById(R.id.freeCellsRow).setVisibility(View.GONE);
            findViewById(R.id.formRow).setVisibility(View.GONE);
            findViewById(R.id.gapsRow).setVisibility(View.GONE);
            findViewById(R.id.winnableRow).setVisibility(View.VISIBLE);
            findViewById(R.id.cardNumRow).setVisibility(View.VISIBLE);

            Spinner s = (Spinner)findViewById(R.id.cardNum);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.cardNum, R.layout.startgame_dialog_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            int suitsNumPosition = Integer.valueOf(prefs.getString("cardNumPref_", "0"));
            s.setSelection(suitsNumPosition);

            findViewById(R.id.winnableRow).setVisibility(View.VISIBLE);
        } else if (gameTypeSelected == 2) {
            findViewById(R.id.formRow).setVisibility(View.GONE);
            findViewById(R.id.suitsRow).setVisibility(View.GONE);
            findViewById(R.id.gapsRow).setVisibility(View.GONE);
            findViewById(R.id.freeCellsRow).setVisibility(View.VISIBLE);
            findViewById(R.id.cardNumRow).setVisibility(View.GONE);
            findViewById(R.id.winnableRow).setVisibility(View.INVISIBLE);
        } else if (gameTypeSelected == 1) {
            findViewById(R.id.formRow).setVisibility(View.GONE);
            findViewById(R.id.suitsRow).setVisibility(View.VISIBLE);
            findViewById(R.id.freeCellsRow).setVisibility(View.GONE);
            findViewById(R.id.gapsRow).setVisibility(View.GONE);
            findViewById(R.id.cardNumRow).setVisibility(View.GONE);
            findViewById(R.id.winnableRow).setVisibility(View.INVISIBLE);
        } else if (gameTypeSelected == 4) {
            findViewById(R.id.formRow).setVisibility(View.GONE);
            findViewById(R.id.suitsRow).setVisibility(View.GONE);
            findViewById(R.id.freeCellsRow).setVisibility(View.GONE);
            findViewById(R.id.gapsRow).setVisibility(View.GONE);
            findViewById(R.id.cardNumRow).setVisibility(View.VISIBLE);

            Spinner s = (Spinner)findViewById(R.id.cardNum);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.cardNum, R.layout.startgame_dialog_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            int suitsNumPosition = Integer.valueOf(prefs.getString("canfieldCardNumPref_", "0"));
            s.setSelection(suitsNumPosition);

            findViewById(R.id.winnableRow).setVisibility(View.GONE);
        } else if (gameTypeSelected == 5) {
            findViewById(R.id.suitsRow).setVisibility(View.GONE);
            findViewById(R.id.freeCellsRow).setVisibility(View.GONE);
            findViewById(R.id.cardNumRow).setVisibility(View.GONE);
            findViewById(R.id.gapsRow).setVisibility(View.GONE);
            findViewById(R.id.winnableRow).setVisibility(View.GONE);
            findViewById(R.id.formRow).setVisibility(View.VISIBLE);

            Spinner s = (Spinner)findViewById(R.id.form);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.form, R.layout.startgame_dialog_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            int suitsNumPosition = Integer.valueOf(prefs.getString("triPeaksFormPref_", "0"));
            s.setSelection(suitsNumPosition);
        } else if (gameTypeSelected == 6) {
            findViewById(R.id.suitsRow).setVisibility(View.GONE);
            findViewById(R.id.freeCellsRow).setVisibility(View.GONE);
            findViewById(R.id.formRow).setVisibility(View.GONE);
            findViewById(R.id.gapsRow).setVisibility(View.GONE);
            findViewById(R.id.winnableRow).setVisibility(View.GONE);
            findViewById(R.id.cardNumRow).setVisibility(View.VISIBLE);

            Spinner s = (Spinner)findViewById(R.id.cardNum);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.cardNum, R.layout.startgame_dialog_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            int kingsCardPreference = Integer.valueOf(prefs.getString("kingsCardNumPref_", "0"));
            s.setSelection(kingsCardPreference);
        } else if (gameTypeSelected == 7) {
            findViewById(R.id.suitsRow).setVisibility(View.GONE);
            findViewById(R.id.freeCellsRow).setVisibility(View.GONE);
            findViewById(R.id.formRow).setVisibility(View.GONE);
            findViewById(R.id.winnableRow).setVisibility(View.GONE);
            findViewById(R.id.cardNumRow).setVisibility(View.GONE);
            findViewById(R.id.gapsRow).setVisibility(View.VISIBLE);

            CheckBox beforeAfterModeView = (CheckBox)findViewById(R.id.beforeAfterMode);
            beforeAfterModeView.setChecked(prefs.getBoolean("gapsBeforeAfter", false));
        } else if (gameTypeSelected == 3) {
            findViewById(R.id.gapsRow).setVisibility(View.GONE);
            findViewById(R.id.formRow).setVisibility(View.GONE);
            findViewById(R.id.suitsRow).setVisibility(View.GONE);
            findViewById(R.id.freeCellsRow).setVisibility(View.GONE);
            findViewById(R.id.cardNumRow).setVisibility(View.VISIBLE);

            // Pyramid uses its own pyramidCardNum array, but it still shares the cardNum spinner
            // and its positions with the other types.
            Spinner s = (Spinner)findViewById(R.id.cardNum);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getContext(), R.array.pyramidCardNum, R.layout.startgame_dialog_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            s.setAdapter(adapter);
            int pyramidCardPreference = Integer.valueOf(
                    prefs.getString("pyramidCardNumPref_", "0"));
            s.setSelection(pyramidCardPreference);
            findViewById(R.id.winnableRow).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the dialog's current state so that both show and loadRules can read it back. The card
     * count is stored under a per-type key, the Gaps mode only for Gaps, and the form only for
     * TriPeaks. Suits, free cells and winnable are stored for every type.
     */
    private void saveSelections() {
        Spinner gameTypeSpinner = (Spinner)findViewById(R.id.gameType);
        Spinner suitsSpinner = (Spinner)findViewById(R.id.suitsNum);
        Spinner cardSpinner = (Spinner)findViewById(R.id.cardNum);
        Spinner freeCellSpinner = (Spinner)findViewById(R.id.freeCellsNum);
        CheckBox winnableCheckbox = (CheckBox)findViewById(R.id.winnable);

        int gameTypeSelected = gameTypeSpinner.getSelectedItemPosition();
        SharedPreferences.Editor editor = prefs.edit();
        // gameTypeSelect_ is what show restores the spinner from. gameType_, written below with
        // the same value, is what loadRules reads.
        editor.putString("gameTypeSelect_", String.format("%d", gameTypeSelected));

        if (gameTypeSelected == 3) {
            editor.putString("pyramidCardNumPref_", String.format(
                    "%d", cardSpinner.getSelectedItemPosition()));
        } else if (gameTypeSelected == 4) {
            editor.putString("canfieldCardNumPref_", String.format(
                    "%d", cardSpinner.getSelectedItemPosition()));
        } else if (gameTypeSelected == 0) {
            editor.putString("cardNumPref_", String.format(
                    "%d", cardSpinner.getSelectedItemPosition()));
        } else if (gameTypeSelected == 6) {
            editor.putString("kingsCardNumPref_", String.format(
                    "%d", cardSpinner.getSelectedItemPosition()));
        } else if (gameTypeSelected == 7) {
            CheckBox gapsBeforeAfterCb = (CheckBox)findViewById(R.id.beforeAfterMode);
            editor.putBoolean("gapsBeforeAfter", gapsBeforeAfterCb.isChecked());
        } else if (gameTypeSelected == 5) {
            Spinner form = (Spinner)findViewById(R.id.form);
            editor.putString("triPeaksFormPref_", String.format(
                    "%d", form.getSelectedItemPosition()));
        }

        editor.putString("gameType_", String.format("%d", gameTypeSelected));
        editor.putString("suitsNumPref_", String.format("%d", suitsSpinner.getSelectedItemPosition()));
        editor.putString("tempSlotNum", String.format("%d", freeCellSpinner.getSelectedItemPosition()));
        editor.putBoolean("winnable_", winnableCheckbox.isChecked());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // onClick and loadRules see the new values immediately.
        editor.apply();
    }

    /**
     * Maps the stored choice to a finished-pack limit. "2", the default, means no limit
     * (Integer.MAX_VALUE), "1" means 3, and any other value means 1. Pyramid, Canfield and Kings
     * variants read their own key.
     */
    private static int getMaxPackFinished(SharedPreferences prefs, int variant) {
        String fullPlusPack = prefs.getString(
                SolitaireGameRules.isPyramid(variant) ? "pyramidMaxPackFinished"
                    : SolitaireGameRules.isCanfield(variant) ? "canfieldMaxPackFinished"
                    : SolitaireGameRules.isKings(variant) ? "kingsMaxPackFinished"
                    : "maxPackFinished", "2");
        int value;
        if ("2".equals(fullPlusPack)) {
            value = Integer.MAX_VALUE;
        } else if ("1".equals(fullPlusPack)) {
            value = 3;
        } else {
            value = 1;
        }

        return value;
    }

    /**
     * Rebuilds the rules from stored preferences without the dialog, mirroring the start branch of
     * onClick. The blocked-card setting is chosen by type position here, and the form is read for
     * every type but only affects TriPeaks. For example, gameType_ "0" with cardNumPref_ "1" gives
     * variant 1, 3 cards dealt and 2 open Pyramid cards.
     */
    public static SolitaireGameRules loadRules(SharedPreferences prefs) {

        int gameType = Integer.valueOf(prefs.getString("gameType_", "0"));

        // Types with no card count keep position 0, which gives a deal of 1 and 3 open Pyramid
        // cards below.
        int cardNum = 0;
        if (gameType == 3) {
            cardNum = Integer.valueOf(prefs.getString("pyramidCardNumPref_", "0"));
        } else if (gameType == 4) {
            cardNum = Integer.valueOf(prefs.getString("canfieldCardNumPref_", "0"));
        } else if (gameType == 0) {
            cardNum = Integer.valueOf(prefs.getString("cardNumPref_", "0"));
        } else if (gameType == 6) {
            cardNum = Integer.valueOf(prefs.getString("kingsCardNumPref_", "0"));
        }

        // suits and slots are converted counts for the rules. getVariantId below re-reads the raw
        // positions, because it maps positions rather than counts.
        int suits = packsForSuits(Integer.valueOf(
                prefs.getString("suitsNumPref_", "0")));
        int slots = freeCellsForSlots(Integer.valueOf(
                prefs.getString("tempSlotNum", "0")));

        int variant = getVariantId(gameType, cardNum,
                Integer.valueOf(prefs.getString("suitsNumPref_", "0")),
                Integer.valueOf(prefs.getString("tempSlotNum", "0")),
                Integer.valueOf(prefs.getString("triPeaksFormPref_", "0")),
                prefs.getBoolean("gapsBeforeAfter", false));

        SolitaireGameRules rules = new SolitaireGameRules(variant);
        rules.setNumOpenCards(cardNum == 1 ? 3 : 1);
        rules.setNumPyramidOpen(cardNum == 1 ? 2 : 3);
        if (rules.isFreeCell()) {
            rules.setAlternateColumnColors(prefs.getBoolean("alternateColumnColorsFreeCell", true));
        } else if (rules.isKings()) {
            rules.setAlternateColumnColors(prefs.getBoolean("kingsAlternateColumnColors", true));
        } else {
            rules.setAlternateColumnColors(prefs.getBoolean("alternateColumnColors", true));
        }
        rules.setStartWithAKing(prefs.getBoolean("startWithAKing", true));
        rules.setAutoOpenColumnCard(prefs.getBoolean("autoOpenColumnCard", true));
        rules.setWinnable(rules.isKlondike() && prefs.getBoolean("winnable_", false));
        rules.setSpiderAllowToDealOnEmpty(prefs.getBoolean("spiderAllowToDealOnEmpty", false));
        rules.setCanfieldHideStock(prefs.getBoolean("hideStockCards", true));

        if (gameType == 3) {
            rules.setHidePyramidBlockedCards(prefs.getBoolean("hideBlockedCards", false));
        } else if (gameType == 5) {
            rules.setHidePyramidBlockedCards(prefs.getBoolean("triPeaksHideBlockedCards", true));
        }

        if (rules.isGaps()) {
            rules.setGapsAutoPlaceTwos(variant == 17 || prefs.getBoolean("gapsAutoPlaceTwos", false));
        }

        int maxPackFinished = getMaxPackFinished(prefs, variant);
        rules.setMaxPackFinished(maxPackFinished);

        rules.setSpiderNumSuits(suits);
        rules.setNumFreeCells(slots);

        return rules;
    }

    /**
     * Turns a type position and that type's one relevant sub-option into a variant id from 0 to
     * 17. Classic gives 0/1, Spider 2–4, FreeCell 5–7, Pyramid 8/9, Canfield 10/11, TriPeaks
     * 12/13, Kings 15/14 and Gaps 16/17. For Kings, position 1 gives 14 and any other gives 15. An
     * unknown type gives 0.
     */
    private static int getVariantId(int gameType,
                                    int gameMode,
                                    int suitsNum,
                                    int slotNum,
                                    int form,
                                    boolean gapsMode2) {

        int variant = 0;
        if (gameType == 0) {
            if (gameMode == 1) {
                variant = 1;
            } else {
                variant = 0;
            }
        } else if (gameType == 2) {
            if (slotNum == 2) {
                variant = 7;
            } else if (slotNum == 1) {
                variant = 6;
            } else {
                variant = 5;
            }
        } else if (gameType == 3) {
            if (gameMode == 1) {
                variant = 9;
            } else {
                variant = 8;
            }
        } else if (gameType == 4) {
            if (gameMode == 1) {
                variant = 11;
            } else {
                variant = 10;
            }
        } else if (gameType == 1) {
            if (suitsNum == 2) {
                variant = 4;
            } else if (suitsNum == 1) {
                variant = 3;
            } else {
                variant = 2;
            }
        } else if (gameType == 5) {
            if (form == 1) {
                variant = 13;
            } else {
                variant = 12;
            }
        } else if (gameType == 6) {
            if (gameMode == 1) {
                variant = 14;
            } else {
                variant = 15;
            }
        } else if (gameType == 7) {
            if (gapsMode2) {
                variant = 17;
            } else {
                variant = 16;
            }
        }

        return variant;
    }

    /**
     * Maps the suits position to a count: 0 gives 1, 1 gives 2, and any other value, including
     * negatives, gives 4.
     */
    private static int packsForSuits(int index) {
        int packsNum;
        if (index == 0) {
            packsNum = 1;
        } else if (index == 1) {
            packsNum = 2;
        } else {
            packsNum = 4;
        }

        return packsNum;
    }

    /**
     * The mapping runs in reverse: position 0 gives 4 free cells, 1 gives 3 and 2 gives 2. Any
     * other value falls back to 4.
     */
    private static int freeCellsForSlots(int index) {
        int freeCells;
        if (index == 2) {
            freeCells = 2;
        } else if (index == 1) {
            freeCells = 3;
        } else {
            freeCells = 4;
        }

        return freeCells;
    }
}
