/*
 * Drives the game's on-screen text box through Main.s3eShowEditText and s3eHideEditText and checks
 * what reaches the engine natives recorded by Engine: text updates with the cursor, Done, and
 * becoming inactive with or without the keyboard closed. Each test resets the shared state and
 * launches Main. Show and hide run on an engine thread through Game.engine, so the main-thread
 * work they post is done before the asserts.
 */
package com.ea.common;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditBoxTest
{
	@Before
	public void setUp()
	{
		Game.reset();
	}

	/**
	 * Finds the box as the first child of a view group under m_FrameLayout, or gives null when
	 * there is none; the tests use the null to see that hiding removed it.
	 */
	static EditText edit(Main main)
	{
		for (int i = 0; i < main.m_FrameLayout.getChildCount(); i++) {
			View child = main.m_FrameLayout.getChildAt(i);
			if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof EditText) return (EditText) ((ViewGroup) child).getChildAt(0);
		}
		return null;
	}

	/** Back as the window hands it to the box before the IME. */
	static void back(Main main, boolean up)
	{
		edit(main).dispatchKeyEventPreIme(new KeyEvent(up ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * First argument of the newest recorded call with that name; if there was none, Engine.last
	 * gives null and this throws NullPointerException.
	 */
	static Object last(String name)
	{
		return Engine.last(name)[0];
	}

	@Test
	public void editBoxSendsTextDoneBackAndFocusLossToEngine() throws Exception
	{
		ActivityController<Main> c = Game.launch(null);
		Main main = c.get();
		Game.engine(() -> main.s3eShowEditText("hi", 5, 10, 20, -1, 30, Color.RED, false));
		// shown again while visible: the first box stays as it is
		Game.engine(() -> main.s3eShowEditText("no", 5, 0, 0, -1, 30, 0, false));
		EditText edit = edit(main);
		assertEquals("hi", edit.getText().toString());
		assertTrue(edit.hasFocus());
		// The two shows produced exactly one inactive report, with keyboardClosed false.
		assertEquals(1, Engine.count("native_onEditTextBecameInactive"));
		assertEquals(false, last("native_onEditTextBecameInactive"));
		edit.append("abc");
		// Each edit sends the whole text and the cursor: "hi" plus "abc" leaves the cursor at 5.
		assertArrayEquals(new Object[] { "hiabc", 5 }, Engine.last("native_updateEditText"));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, Engine.count("native_onEditTextPressedDone"));
		back(main, true);
		assertEquals(true, last("native_onEditTextBecameInactive"));

		Engine.clear();
		// Pausing takes focus from the box and reports it inactive with the keyboard closed.
		c.pause();
		assertFalse(edit.hasFocus());
		assertEquals(true, last("native_onEditTextBecameInactive"));
		c.resume();
		// A second hide must be harmless: it finds no box, and the frame layout is left with one
		// child.
		Game.engine(main::s3eHideEditText);
		Game.engine(main::s3eHideEditText);
		assertNull(edit(main));
		assertEquals(1, main.m_FrameLayout.getChildCount());
		// Text typed into the removed box no longer reaches native_updateEditText.
		edit.append("z");
		assertNull(Engine.last("native_updateEditText"));
	}

	@Test
	public void filtersCutLengthRejectEmojiAndCapitalise() throws Exception
	{
		Main main = Game.launch(null).get();
		// Max length 4 cuts the initial text to abcd, and the last argument true capitalises it to
		// ABCD.
		Game.engine(() -> main.s3eShowEditText("abcdef", 4, 0, 0, 100, 30, 0, true));
		EditText edit = edit(main);
		assertEquals("ABCD", edit.getText().toString());
		// A Back key down on its own already reports the box inactive.
		back(main, false);
		assertEquals(1, Engine.count("native_onEditTextBecameInactive"));
		Game.engine(main::s3eHideEditText);

		Game.engine(() -> main.s3eShowEditText("", 6, 0, 0, 100, 30, 0, false));
		edit = edit(main);
		edit.append("ab");
		edit.append("c\uD83D\uDE00");
		edit.append("\u00A9");
		edit.append("cdefg");
		assertEquals("abcdef", edit.getText().toString());
		assertArrayEquals(new Object[] { "abcdef", 6 }, Engine.last("native_updateEditText"));
	}
}
