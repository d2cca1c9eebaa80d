/*
 * Keeps a list of drum beats sorted by name, ignoring case, built from hard-coded loops plus beats
 * read from text files in app-specific external storage when it is mounted, otherwise internal
 * storage. reload clears the list, adds the built-ins, then parses every file in the folder
 * through BeatReader. addBeat merges entries with equal names, so a file named like a built-in
 * replaces that built-in's loop. saveBeat and removeBeat reload afterwards, so list positions can
 * change after either call. Errors are caught and silently dropped.
 */
package com.velmevel.kmetal;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Manages Beats Data (Save, Load, Remove)
 */
public class DataManager
{

	/**
	 * Extension for kaboom files
	 */
	public static final String FILE_EXT = ".kaboom.txt";

	/**
	 * A line starting with the name prefix sets the beat name, and a line starting with the bar
	 * prefix opens a bar; BeatReader matches both with startsWith.
	 */
	protected static final String CMD_NAME = "Name:";
	protected static final String CMD_BAR = "Bar:";

	/**
	 * Every instrument prefix is 8 characters, so rows line up. Each maps to a sample index: kick
	 * 3, snare 2, ride 1, hi-hat 0, crash 4.
	 */
	protected static final String CMD_KICK = "KICK  : ";
	protected static final String CMD_SNARE = "SNARE : ";
	protected static final String CMD_RIDE = "RIDE  : ";
	protected static final String CMD_HIHAT = "HI-HAT: ";
	protected static final String CMD_CRASH = "CRASH : ";

	/**
	 * Kept in order by addBeat; getBeat and getBeatName index into it directly.
	 */
	private ArrayList<BeatData> _data = new ArrayList<>();

	/**
	 * Clears loaded beats and reloads preloaded and saved beats
	 */
	public void reload(Context context)
	{
		// Built-ins go in first, so a loaded file with a matching name overwrites that entry's
		// loop and file name instead of adding a duplicate.
		_data.clear();
		addPreloadedBeats();
		loadBeats(context);
	}

	/**
	 * Adds built-in beats from Player settings to list
	 */
	public void addPreloadedBeats()
	{
		// Each built-in gets a null file name, so it keeps the name generated from its beat name,
		// e.g. "Satan Roll" becomes "satan_roll.kaboom.txt".
		Player.EditLoop loop = null;

		loop = new Player.EditLoop(16, Player.LOOP1);
		loop.setName("Satan Roll");
		addBeat(loop, null);

		loop = new Player.EditLoop(16, Player.LOOP2);
		loop.setName("Head Crushing");
		addBeat(loop, null);

		loop = new Player.EditLoop(16, Player.LOOP3);
		loop.setName("Industrial");
		addBeat(loop, null);

		loop = new Player.EditLoop(16, Player.LOOP4);
		loop.setName("Hi-Hat click");
		addBeat(loop, null);

		// The only built-in with 12 steps per bar instead of 16.
		loop = new Player.EditLoop(12, Player.LOOP5);
		loop.setName("Fatal 3/4");
		addBeat(loop, null);

		loop = new Player.EditLoop(16, Player.LOOP6);
		loop.setName("Dark Ballad");
		addBeat(loop, null);

		loop = new Player.EditLoop(16, Player.LOOP7);
		loop.setName("Daddy's beat");
		addBeat(loop, null);

		loop = new Player.EditLoop(16, Player.LOOP8);
		loop.setName("Lazy Groove");
		addBeat(loop, null);
	}

	/**
	 * Loads every file of the external storage folder, or of internal storage if external is unavailable
	 */
	public void loadBeats(Context context)
	{
		try
			{
				File path = null;

				// Null when external storage is not mounted or the lookup throws.
				String val = getFilesFolder(context);
				if(val != null)
					path = new File(val);

				if(path == null)
				{
						// Look at internal storage
					path = context.getFilesDir();
					if(path == null)
						return;
				}

				if(!path.exists())
					return;

				// list() returns null when the path is not a readable directory. Entries are not
				// filtered by extension; a file with no bar rows adds nothing, and a failing file
				// is caught inside loadBeat so the loop goes on.
				String list[] = path.list();
				if(list == null)
					return;

				int size = list.length;
				for(int i = 0; i < size; i++)
				{
					String str = list[i];
					loadBeat(context, str);
				}
			}
		catch(Throwable e)
		{

		}

	}

	/**
	 * Loads beat from file
	 *
	 * @param fileName name of file
	 */
	public void loadBeat(Context context, String fileName)
	{
		if(fileName == null)
			return;

		try
			{
				InputStream fis = getStreamForLoad(context, fileName);

				InputStreamReader inputStreamReader = new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				try
					{
						// A bar is only committed when the next bar header arrives, so finalizeBar
						// after end of file is needed to add the last bar.
						String line = reader.readLine();
						BeatReader beatReader = new BeatReader();

						while (line != null)
						{
							beatReader.handleLine(line);
							line = reader.readLine();
						}
						beatReader.finalizeBar();

						// Still null if no instrument row followed a bar header.
						if(beatReader._beat != null)
							addBeat(beatReader._beat, fileName);
					}
				finally
					{
						reader.close();
						inputStreamReader.close();
					}

			}
		catch(Throwable e)
		{

		}
	}

	/**
	 * Saves beat into external storage if possible, else into internal storage
	 *
	 * @param beat Beat
	 */
	public boolean saveBeat(Context context, Player.EditLoop beat)
	{
		if(beat == null)
			return false;

		try
			{
				// A beat whose name matches an entry, ignoring case, reuses that entry and its
				// stored file name, so the file it came from is overwritten. A new name gets a
				// file name generated from the name.
				int idx = findBeatIndex(beat);
				BeatData b;
				if(idx < 0)
					{
						b = new BeatData(beat);
					}
				else
					{
						b = _data.get(idx);
						b._beat = beat;
						b.generateFileName();
					}

				OutputStream fos = getStreamForSave(context, b.getFileName());
				OutputStreamWriter out = null;

				if(fos != null)
					{
						try
							{
								out = new OutputStreamWriter(fos);
								// The leading blank line is harmless: in its base state the reader
								// ignores lines without a known prefix.
								out.write("\n");
								writeBeatData(out, beat);
							}
						finally
							{
								// If creating the writer failed, out is still null here and this
								// throws; the outer catch then returns false. The file stream is
								// closed either way.
								try
									{
										out.flush();
										out.close();
									}
								finally
									{
										fos.close();
									}
							}

						// Rereading from disk makes the list reflect the file just written. True
						// is returned only when an output stream was opened.
						reload(context);
						return true;
					}
			}
		catch(Throwable e)
		{
			return false;
		}

		return false;
	}

	private void writeBeatData(OutputStreamWriter out, Player.EditLoop beat) throws IOException
	{
		out.write(CMD_NAME + beat.getName() + "\n");
		out.write("\n");

		// Bars are numbered from 1; an intro takes index 0
		int off = 1;
		int start = 0;
		if(beat.hasIntro())
			{
				writeTakt(out, beat.getTakt(0), "intro");
				off = 0;
				start = 1;
			}

		// With an intro and 3 bars the headers are "intro", "1", "2"; without an intro, bar 0 is
		// written as "1".
		int count = beat.getTaktsCount();
		for(int i = start; i < count; i++)
		{
			writeTakt(out, beat.getTakt(i), "" + (i + off));
		}

	}

	/**
	 * Each row holds one character per step: "-" for 0, otherwise the value's digits. Rows are
	 * written as kick, snare, ride, hi-hat, crash, each one read back by its prefix.
	 */
	private void writeTakt(OutputStreamWriter out, Player.EditTakt takt, String name) throws IOException
	{
		if(takt == null)
			return;

		out.write(CMD_BAR + (name == null ? "" : name) + "\n");

		// E.g. 4 steps with kick values 1,0,0,3 give "KICK  : 1--3".
		int len = takt._taktLen;

		String line = CMD_KICK;
		for(int i = 0; i < len; i++)
		{
			int v = takt.getSampleValue(i, 3);
			if(v == 0)
				line += "-";
			else
				line += v;
		}
		out.write(line + "\n");


		line = CMD_SNARE;
		for(int i = 0; i < len; i++)
		{
			int v = takt.getSampleValue(i, 2);
			if(v == 0)
				line += "-";
			else
				line += v;
		}
		out.write(line + "\n");

		line = CMD_RIDE;
		for(int i = 0; i < len; i++)
		{
			int v = takt.getSampleValue(i, 1);
			if(v == 0)
				line += "-";
			else
				line += v;
		}
		out.write(line + "\n");

		line = CMD_HIHAT;
		for(int i = 0; i < len; i++)
		{
			int v = takt.getSampleValue(i, 0);
			if(v == 0)
				line += "-";
			else
				line += v;
		}
		out.write(line + "\n");


		line = CMD_CRASH;
		for(int i = 0; i < len; i++)
		{
			int v = takt.getSampleValue(i, 4);
			if(v == 0)
				line += "-";
			else
				line += v;
		}
		out.write(line + "\n");

		out.write("\n");
	}

	/**
	 * Finds beat equal to specified beat
	 *
	 * @param beat -- Beat to be found
	 * @return -- index of beat in list
	 */
	public int findBeatIndex(Player.EditLoop beat)
	{
		if(beat == null)
			return -1;

		try
			{
				// A temporary entry used only for its name.
				BeatData b = new BeatData(beat);

				int size = _data.size();
				for(int i = 0; i < size; i++)
				{
					BeatData bb = _data.get(i);
					if(bb == null)
						continue;

					if(bb.compare(b) == 0)
						return i;
				}
			}
		catch(Throwable e)
		{
			return -1;
		}

		return -1;
	}

	/**
	 * Adds beat to list
	 *
	 * @param beat     Beat
	 * @param fileName name of the file
	 */
	public void addBeat(Player.EditLoop beat, String fileName)
	{
		if(beat == null)
			return;

		try
			{
				// The constructor generates a file name; a name passed by the loader overrides it.
				BeatData b = new BeatData(beat);

				if(fileName != null)
					b._fileName = fileName;

				int pos = -1;
				int size = _data.size();
				for(int i = 0; i < size; i++)
				{
					BeatData bb = _data.get(i);
					if(bb == null)
						continue;

					// The list is sorted, so the first entry that sorts after the new one marks
					// the insertion point. E.g. adding "Fatal" to [Dark, Industrial] gives pos 1.
					int val = bb.compare(b);
					if(val == 0)
					{
						bb._beat = b._beat;
						if(fileName != null)
							bb._fileName = fileName;
						return;
					}
					if(val > 0)
					{
						pos = i;
						break;
					}
				}

				// pos stays -1 on an empty list or when the new name sorts last, so the entry is
				// appended.
				if(pos < 0)
					_data.add(b);
				else
					_data.add(pos, b);
			}
		catch(Throwable e)
		{

		}

	}

	/**
	 * Returns Beat at position
	 */
	public Player.EditLoop getBeat(int position)
	{
		// Returns null for any position outside the list.
		if(position < 0)
			return null;
		if(_data == null)
			return null;
		if(position >= _data.size())
			return null;

		BeatData b = _data.get(position);
		if(b == null)
			return null;

		return b._beat;
	}

	/*
	*	Returns beats count
	* */
	public int getBeatsCount()
	{
		if(_data == null)
			return 0;

		return _data.size();
	}

	/**
	 * Returns Beat name by position
	 */
	public String getBeatName(int position)
	{
		// Returns "" rather than null for an out-of-range position.
		if(position < 0)
			return "";
		if(_data == null)
			return "";
		if(position >= _data.size())
			return "";

		BeatData b = _data.get(position);
		if(b == null)
			return "";

		return b.getName();
	}

	/**
	 * Removes file from disk
	 *
	 * @param beatName name of beat to be removed from list
	 */
	public void removeBeat(Context context, String beatName)
	{
		if(beatName == null)
			return;

		try
			{
				int size = _data.size();
				String fileName = null;
				for(int i = 0; i < size; i++)
				{
					BeatData bb = _data.get(i);
					if(bb == null)
						continue;

					// Exact, case-sensitive match; the first entry found wins.
					int val = beatName.compareTo(bb.getName());
					if(val == 0)
					{
						fileName = bb.getFileName();
						break;
					}
				}

				if(fileName == null)
					return;

				String path = null;
				// The external storage path when mounted; otherwise the file is in internal
				// storage, where saveBeat and loadBeats fall back to.
				path = getFilePath(context, fileName);
				File file = (path != null) ? new File(path) : new File(context.getFilesDir(), fileName);
				if(file.exists())
				{
					file.delete();
				}

				// Rebuilds the list from disk. A built-in's name stays in the list, because
				// addPreloadedBeats adds it again.
				reload(context);
			}
		catch(Throwable e)
		{

		}
	}

	/**
	 * Returns external file path
	 *
	 * @param fileName file name
	 * @return path to file in external storage
	 */
	private String getFilePath(Context context, String fileName)
	{

		// Resolves to the app-specific external files folder plus the file name, or null when
		// storage is not mounted.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				String path = context.getExternalFilesDir(null).getAbsolutePath() + "/";
				return path + fileName;
			}

		return null;
	}

	/**
	 * Same folder as getFilePath with a trailing slash; null when storage is unmounted or the
	 * lookup throws.
	 */
	private String getFilesFolder(Context context)
	{
		try
			{
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						String path = context.getExternalFilesDir(null).getAbsolutePath() + "/";
						return path;
					}
			}
		catch(Throwable e)
		{}

		return null;
	}

	/**
	 * Opens InputStream in specified file
	 *
	 * @param fileName File Name
	 * @return InputStream
	 * @throws IOException throws if fails to open stream
	 */
	private InputStream getStreamForLoad(Context context, String fileName) throws IOException
	{
		// When the external file is absent, the internal copy is tried; openFileInput throws if
		// that is missing too, and loadBeat catches it.
		String path = getFilePath(context, fileName);
		if(path != null)
			{
				File file = new File(path);
				if(file.exists())
					{
						file.createNewFile();
						return new FileInputStream(file);
					}
				else
					{
						return context.openFileInput(fileName);
					}

			}
		else
			{
				return context.openFileInput(fileName);
			}
	}

	/**
	 * Opens OutputStream in specified file
	 *
	 * @param fileName File Name
	 * @return OutputStream
	 * @throws IOException throws if fails to open stream
	 */
	private OutputStream getStreamForSave(Context context, String fileName) throws IOException
	{
		// Deleting and recreating the file guarantees the old content is replaced.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				String path = context.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName;
				File file = new File(path);
				if(file.exists())
					file.delete();

				file.createNewFile();
				return new FileOutputStream(file);
			}

		try
			{
				context.deleteFile(fileName);
			}
		catch(Throwable e)
		{ }
		return context.openFileOutput(fileName, Context.MODE_PRIVATE);
	}

	/*
	* List item class
	* */
	public static class BeatData
	{

		/**
		 * _name is fixed at construction from the loop's name; replacing _beat later does not
		 * update it.
		 */
		protected String _fileName = null;
		protected String _name = null;
		protected Player.EditLoop _beat = null;

		/**
		 * Throws on a null loop, so callers check for null first.
		 */
		public BeatData(Player.EditLoop beat)
		{
			_beat = beat;
			_name = beat.getName();
			_fileName = generateFileName();
		}

		public void setFileName(String fileName)
		{
			_fileName = fileName;
		}

		public String getFileName()
		{
			return _fileName;
		}

		public String getName()
		{
			return _name;
		}

		/**
		 * Only spaces, newlines and tabs are replaced, after lowercasing: "Daddy's beat" becomes
		 * "daddy's_beat.kaboom.txt".
		 */
		public String generateFileName()
		{
			String name = getName();
			if(name == null)
				return null;

			String val = name.toLowerCase(Locale.US);
			val = val.replace(' ', '_');
			val = val.replace('\n', '_');
			val = val.replace('\t', '_');

			return val + FILE_EXT;
		}

		/**
		 * Case-insensitive order. A null name on this side returns 1 and one on the other side
		 * returns -1, so two null names never compare as equal.
		 */
		public int compare(BeatData b)
		{
			String n1 = getName();
			String n2 = b.getName();

			if(n1 == null)
				return 1;
			if(n2 == null)
				return -1;

			return n1.compareToIgnoreCase(n2);
		}

	}

	/**
	 * Helper Beat loader
	 * */
	protected static class BeatReader
	{
		/**
		 * Starts in BASE and switches to BAR at the first bar header for the rest of the file, so
		 * later name lines are ignored.
		 */
		protected final static int BASE = 0;
		protected final static int BAR = 1;

		protected int _taktLen = 16;
		protected boolean _taktLenSet = false;

		/**
		 * Created when the first bar is committed, with that bar's step count and the last name
		 * read.
		 */
		protected Player.EditLoop _beat = null;
		protected int[] _values = new int[16];

		protected Player.EditTakt _takt = null;

		protected String _name = null;
		protected String _barName = null;

		protected int _state = BASE;

		public void handleLine(String line)
		{
			if(line == null)
				return;

			switch(_state)
			{
			case BASE:
				handleBaseLine(line);
				break;
			case BAR:
				handleBarLine(line);
				break;
			}
		}

		protected void handleBaseLine(String line)
		{
			if(line.startsWith(CMD_NAME))
			{
				// E.g. "Name:  Lazy Groove " gives "Lazy Groove".
				line = line.substring(CMD_NAME.length(), line.length());
				_name = line.trim();
				return;
			}
			if(line.startsWith(CMD_BAR))
			{
				_state = BAR;
				// Passing the header on records the first bar's name.
				handleBarLine(line);
			}
		}

		protected void finalizeBar()
		{
			if(_takt != null)
				{
					if(_beat == null)
					{
						_beat = new Player.EditLoop(_takt.getStepsCount());
						_beat.setName(_name);
					}
					// Any bar name starting with "i", such as the written "intro", becomes the
					// intro; numbered bars are added in file order.
					if(_barName.startsWith("i"))
						_beat.addIntro(_takt);
					else
						_beat.addTakt(_takt);
				}
			_takt = null;
		}

		protected void handleBarLine(String line)
		{
			int idx = -1;
			if(line.startsWith(CMD_BAR))
			{

				// Commits the previous bar before the new header replaces its name.
				finalizeBar();

				_barName = line.substring(CMD_BAR.length(), line.length());
				return;
			}
			else
			if(line.startsWith(CMD_KICK))
			{
				idx = 3;
				line = line.substring(CMD_KICK.length(), line.length());
				line = line.trim();
			}
			else
			if(line.startsWith(CMD_SNARE))
			{
				idx = 2;
				line = line.substring(CMD_SNARE.length(), line.length());
				line = line.trim();
			}
			else
			if(line.startsWith(CMD_RIDE))
			{
				idx = 1;
				line = line.substring(CMD_RIDE.length(), line.length());
				line = line.trim();
			}
			else
			if(line.startsWith(CMD_HIHAT))
			{
				idx = 0;
				line = line.substring(CMD_HIHAT.length(), line.length());
				line = line.trim();
			}
			else
			if(line.startsWith(CMD_CRASH))
			{
				idx = 4;
				line = line.substring(CMD_CRASH.length(), line.length());
				line = line.trim();
			}

			if(idx < 0)
				return;

			// The bar's step count comes from the first instrument row after the header; a shorter
			// or longer later row only sets its own length of steps.
			if(_takt == null)
			{
				int len = line.length();

				_takt = new Player.EditTakt(len);
			}
			int len = line.length();

			for(int i = 0; i < len; i++)
			{
				char c = line.charAt(i);
				int v = getValueByChar(c);
				_takt.setSample(i, idx, v);
			}

		}

		/**
		 * Maps '-' and any character other than '1' to '4' to 0.
		 */
		private int getValueByChar(char c)
		{
			if(c == '-')
				return 0;
			if(c == '1')
				return 1;
			if(c == '2')
				return 2;
			if(c == '3')
				return 3;
			if(c == '4')
				return 4;

			return 0;
		}
	}
}
