package com.valtavik.solitaire.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valtavik.solitaire.ctrl.FreeCellGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

/**
 * Saves and reloads games through the SQLite store, serialized as the app's persistence tasks do.
 */
@RunWith(RobolectricTestRunner.class)
public class SolitaireSaveStoreTest {

	private SolitaireSaveStore store;

	@Before
	public void openStore() {
		store = new SolitaireSaveStore(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void closeStore() {
		store.close();
	}

	@Test
	public void savedGameReloadsAndIsDeleted() throws Exception {
		SolitaireGameCtrl ctrl = new SolitaireGameCtrl();
		ctrl.start(new SolitaireGameRules(0));
		ctrl.deal();
		assertTrue(ctrl.drawStock());

		assertFalse(store.hasSavedGame(false));
		store.saveGameContext(serialize(ctrl), false);
		SolitaireGameCtrl loaded = (SolitaireGameCtrl) deserialize(store.loadGameData(false));

		assertEquals(ctrl.getTimestamp(), loaded.getTimestamp());
		assertEquals(ctrl.getGameKey(), loaded.getGameKey());
		assertEquals(ctrl.getGameContext().getStockSize(), loaded.getGameContext().getStockSize());
		assertEquals(ctrl.getGameContext().getVisibleWaste(), loaded.getGameContext().getVisibleWaste());
		assertColumnsEqual(ctrl, loaded);

		store.deleteGameData(false);
		assertFalse(store.hasSavedGame(false));
		assertNull(store.loadGameData(false));
	}

	@Test
	public void savedBattleRoundResumesItsState() throws Exception {
		SolitaireGameRules rules = new SolitaireGameRules(5);
		FreeCellGameCtrl ctrl = new FreeCellGameCtrl();
		ctrl.startBattle("g1", "r1", rules, new SolitaireCardPackage(), null, 0);
		ctrl.deal();
		Card top = ctrl.getGameContext().getColumns().get(0).getTopCard();
		assertTrue(ctrl.moveCardSequence(top, 0, 0));

		store.saveBattleContext(serialize(ctrl.getSavedContext()), "g1", "r1", "42", 5, false);
		assertEquals(5, store.checkBattleContext("g1", "r1", "42"));
		assertNull(store.loadBattleContext("g1", "r2", "42"));

		SolitaireSavedContext saved = (SolitaireSavedContext) deserialize(store.loadBattleContext("g1", "r1", "42"));
		FreeCellGameCtrl resumed = new FreeCellGameCtrl();
		resumed.startBattle("g1", "r1", rules, ctrl.getCardPackage(), saved, 0);
		assertSame(top, resumed.snapshot().getFreeCell(0));
		assertEquals(ctrl.getTimestamp(), resumed.getTimestamp());
		assertColumnsEqual(ctrl, resumed);

		ctrl.resetContext();
		store.saveBattleContext(serialize(ctrl.getSavedContext()), "g1", "r1", "42", 5, true);
		assertEquals(100, store.checkBattleContext("g1", "r1", "42"));

		store.deleteFullBattleContext("g1");
		assertNull(store.loadBattleContext("g1", "r1", "42"));
		assertEquals(-999, store.checkBattleContext("g1", "r1", "42"));
	}

	private static void assertColumnsEqual(SolitaireGameCtrl expected, SolitaireGameCtrl actual) {
		assertEquals(expected.getGameContext().getColumns().size(), actual.getGameContext().getColumns().size());
		for (int i = 0; i < expected.getGameContext().getColumns().size(); i++) {
			CardColumn e = expected.getGameContext().getColumns().get(i);
			CardColumn a = actual.getGameContext().getColumns().get(i);
			assertEquals(e.getHiddenCards(), a.getHiddenCards());
			assertEquals(e.getVisibleCards(), a.getVisibleCards());
		}
	}

	private static byte[] serialize(Object o) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		oos.close();
		return baos.toByteArray();
	}

	private static Object deserialize(byte[] data) throws Exception {
		assertNotNull(data);
		return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
	}
}
