/*
 * Checks the playlist model: which screens expand into a playlist, how tracks are read from the
 * parallel resource arrays, how stepping and wrap-around follow the repeat mode, that shuffling
 * keeps the track set and the current track, and how playlists and tracks are matched. Every
 * playlist comes from the build helper, which feeds one expander the same four arrays under a
 * chosen id, so playlists differ only by id unless shuffled.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules of the playlist model that the screens and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void onlyAPlaylistEntryMakesAScreenExpandableAndInlineBuildsKeepTheArrays()
	{
		// Both screens are given their own types and files arrays; only one of them yields true.
		assertTrue(Playlist.isExpandable(app, R.array.Audio508300_track_types, R.array.Audio508300_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio508233_track_types, R.array.Audio508233_track_files));
		Playlist playlist = build("Audio508233/playlist_0");
		assertEquals(3, playlist.size());
		assertEquals("marhaban_ya_ramadhan.mp3", playlist.getUri(0));
		assertEquals("Sahur Tiba", playlist.getItem(1).title);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).isRemote());
		// A freshly built playlist has no current track: the index is -1 and the current item is
		// null.
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
		// An index past the last of the three tracks gives null rather than throwing.
		assertNull(playlist.getItem(3));
	}

	@Test
	public void stepsStopAtTheEndsUnlessAllTracksRepeat()
	{
		Playlist playlist = build("a");
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values())
		{
			playlist.repeatMode = mode;
			// Starting from -1, a manual advance lands on the first track in every mode.
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			assertEquals(0, playlist.getCurrentIndex());
			playlist.previous();
			// With three tracks, previous from 0 wraps to 2 only under ALL_TRACKS; every other
			// mode stays at 0.
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 2 : 0, playlist.getCurrentIndex());
			playlist.setCurrentIndex(1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			assertTrue(playlist.isCurrentIndex(2));
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			// The same rule at the far end: advancing past index 2 wraps to 0 only under
			// ALL_TRACKS.
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, playlist.getCurrentIndex());
		}
	}

	@Test
	public void shuffleKeepsTheTracksAndTheCurrentOne()
	{
		Playlist playlist = build("a");
		Playlist copy = build("a");
		assertTrue(playlist.hasSameOrder(copy));
		playlist.setCurrentIndex(1);
		String current = playlist.getCurrentItem().uri;
		List<String> before = PlaylistManagerTest.uris(playlist);
		boolean reordered = false;
		// A shuffle can leave the order unchanged, so up to 50 tries are made before the test
		// demands a changed order.
		for (int i = 0; i < 50 && !reordered; i++)
		{
			playlist.shuffle();
			// The current track must follow its uri through every shuffle, whatever position it
			// ends up in.
			assertEquals(current, playlist.getCurrentItem().uri);
			assertEquals(new HashSet<String>(before), new HashSet<String>(PlaylistManagerTest.uris(playlist)));
			reordered = !PlaylistManagerTest.uris(playlist).equals(before);
		}
		assertTrue(reordered);
		assertFalse(playlist.hasSameOrder(copy));
		assertTrue(playlist.hasSameOrder(playlist));
	}

	@Test
	public void playlistsMatchByIdAndTracksAreFoundByUri()
	{
		Playlist playlist = build("Audio508233/playlist_0");
		assertTrue(playlist.matches(build("Audio508233/playlist_0")));
		assertFalse(playlist.matches(build("Audio508293/playlist_1")));
		assertFalse(playlist.matches((Playlist) null));
		// Through the Object overload, an equal playlist built separately does not match, while
		// the same instance does.
		assertFalse(playlist.matches((Object) build("Audio508233/playlist_0")));
		assertTrue(playlist.matches((Object) playlist));
		assertEquals(2, playlist.indexOfUri("http://localhost:8089/tombo_ati.mp3"));
		assertEquals(-1, playlist.indexOfUri("lebaran.mp3"));
		// An item taken from a playlist with another id is still found at index 1, so lookup does
		// not depend on which playlist owns the item.
		assertEquals(1, playlist.indexOf(build("b").getItem(1)));
	}

	private Playlist build(String id)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = id;
		return expander.addTracks(app, R.array.Audio508233_track_files, R.array.Audio508233_track_titles,
				R.array.Audio508233_track_descriptions, R.array.Audio508233_track_types).build();
	}
}
