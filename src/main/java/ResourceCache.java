/*
 * Loads game resources from archive files in the application jar and keeps them in static caches
 * addressed by entry id. A "/h" index gives each of 64 entries its archive name, offset and size,
 * and "/g" gives frame sequences and groups of entry ids. loadObjects walks a group, opens each
 * archive, skips to each entry and hands it to readEntry, which stores the string table of the
 * chosen language, frame records with their image, or raw bytes. loadOne and unload pass a single
 * id through a reused one-slot group. init must run and GameController.midlet must be set before
 * anything loads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceCache {
    /**
     * Offsets, archive names and sizes of the 64 entries, read from "/h" once and then reused.
     */
    private static Object[] headerCache;
    /**
     * Loaded entries by entry id: entry 0 holds the string array, 1..41 images, higher ids byte
     * arrays.
     */
    private static Object[] objectCache;
    /**
     * Frame records of seven shorts: source x and y within the image, width, height, anchor x and
     * y, then the id of the entry that holds the image.
     */
    public static short[][] frames;
    /**
     * Eight lists of frame ids read from "/g"; drawSequence picks one frame from a list.
     */
    private static short[][] sequences;
    private static short[][] groups;
    private static int language = 0;
    /**
     * When not -1 they limit which strings readEntry stores; readEntry resets both to -1 after
     * each read.
     */
    private static int rangeStart = -1;
    private static int rangeEnd = -1;

    private ResourceCache() {
	}

    public static final void init() {
        objectCache = new Object[64];
        frames = new short[487][];
    }

    // The "/h" index holds offset, archive name and size of every entry
    private static synchronized Object[] loadHeader() {
        if (headerCache != null) {
            return headerCache;
        }
        Object[] header = new Object[3];
        String[] fileNames = new String[64];
        int[] fileOffsets = new int[64];
        int[] fileSizes = new int[64];
        // A read failure keeps what was read so far and leaves the remaining names null and
        // offsets zero; the partial header is still cached.
        try {
            DataInputStream dis = new DataInputStream(GameController.midlet.getClass().getResourceAsStream("/h"));
            for (int i = 0; i < 64; i++) {
                fileOffsets[i] = dis.readInt();
                fileNames[i] = dis.readUTF();
                fileSizes[i] = dis.readInt();
            }
            dis.close();
        } catch (IOException ioe) {

        }
        header[0] = fileOffsets;
        header[1] = fileNames;
        header[2] = fileSizes;
        headerCache = header;
        return header;
    }

    public static final synchronized short[] loadGroup(int groupId) {
        // Sequences and groups are read together on first use, sequences first because "/g" stores
        // them before the groups; a missing file leaves groups 0 and 1 null.
        if (groups == null) {
            groups = new short[3][];
            // Group 2 holds a single entry id, used by loadOne and unload
            groups[2] = new short[1];
            sequences = new short[8][];
            try {
                InputStream is;
                if ((is = GameController.midlet.getClass().getResourceAsStream("/g")) != null)
                {
                    DataInputStream dis = new DataInputStream(is);
                    for (int i = 0; i < 8; i++)
                    {
                        short[] sequence = new short[dis.readShort()];
                        for (int j = 0; j < sequence.length; j++)
                        {
                            sequence[j] = dis.readShort();
                        }
                        sequences[i] = sequence;
                    }

                    for (int i = 0; i < 2; i++)
                    {
                        short[] group = new short[dis.readShort()];
                        for (int j = 0; j < group.length; j++)
                        {
                            group[j] = dis.readShort();
                        }
                        groups[i] = group;
                    }
                    dis.close();
                }
            } catch (IOException ioe)
            {
            }
        }
        return groups[groupId];
    }

    public static final void setLanguage(int languageId) {
        language = languageId;
    }

    private static void skipFully(DataInputStream dataInputStream, int bytesToSkip) throws IOException {
		// skipBytes may skip fewer bytes than asked, so it is repeated until the whole gap has
		// been passed.
		for (int skipped = 0; skipped < bytesToSkip; skipped += dataInputStream.skipBytes(bytesToSkip - skipped)) {
		}
	}

    private static byte[] readFully(DataInputStream dataInputStream, byte[] dataArray, int byteCount) throws IOException {
        // read may return fewer bytes than requested, so the loop continues from where it stopped.
        for (int i = 0; i < byteCount;) {
            i += dataInputStream.read(dataArray, i, byteCount - i);
        }

        return dataArray;
    }

    public static final synchronized Object loadOne(int file) {
        // Reuses the one-slot group 2, so a single id goes through the same path as a full group.
        loadGroup(2)[0] = (short)file;
        return loadObjects(2);
    }

    public static final synchronized Object[] loadObjects(int groupId){
        Object[] header = loadHeader();
        String[] fileNames = (String[])header[1];
        int[] fileOffsets = (int[])header[0];
        int[] fileSizes = (int[])header[2];

        short[] ids = loadGroup(groupId);
        Object[] objects = new Object[ids.length];
        String[] imageNames = new String[ids.length];
        String currentFile = "";

        try {
            int position = 0;
            DataInputStream dis = null;

            int index;
            for(index = 0; index < ids.length; ++index) {
                short fileId;
                if ((fileId = ids[index]) < 0 || fileId > 64) {
                    continue;
                }

                // Entry 0 is never served from the cache, so each load re-reads the string table
                // in the current language.
                if (objectCache[fileId] != null && fileId != 0) {
                    objects[index] = objectCache[fileId];
                    continue;
                }

                // Consecutive ids in one archive share a stream and position tracks how far it has
                // been read; such ids must come in ascending offset order, since the gap is only
                // skipped forward.
                if (!fileNames[fileId].equals(currentFile)) {
                    if (dis != null) {
                        dis.close();
                    }

                    dis = new DataInputStream(GameController.midlet.getClass().getResourceAsStream("/" + fileNames[fileId]));
                    position = 0;
                }

                int gap = fileOffsets[fileId] - position;

                skipFully(dis, gap);
                position += gap;

                imageNames[index] = readEntry(dis, fileId, fileSizes[fileId]);
                // A null name means readEntry already stored the result in objectCache, so it is
                // copied from there.
                if (imageNames[index] == null) {
                    objects[index] = objectCache[fileId];
                }

                position += fileSizes[fileId];
                currentFile = fileNames[fileId];
            }

            if (dis != null) {
                dis.close();
            }

            // Entries that name an external image are loaded after the archive is closed
            for(int i = 0; i < imageNames.length; ++i) {
                if (imageNames[i] != null) {
                    Image image = Image.createImage("/" + imageNames[i]);
                    objectCache[ids[i]] = image;
                    objects[i] = image;
                }
            }
        } catch (IOException ioe) {
            // An IOException returns the objects filled so far; later slots stay null.
            return objects;
        }

        return objects;
    }

    // Entry 0 is the string table, entries below 42 are frame sets with an image, the rest raw bytes
    private static String readEntry(DataInputStream dataInputStream, int fileId, int entrySize) throws IOException {
        // Six language names, each with an offset, come first; the selected language's offset is
        // then skipped, counted from the end of this list.
        if (fileId < 1) {
            String[] languageNames = new String[6];
            int[] languageOffsets = new int[6];

            int i;
            for(i = 0; i < 6; ++i) {
                languageNames[i] = dataInputStream.readUTF();
                languageOffsets[i] = dataInputStream.readInt();
            }

            skipFully(dataInputStream, languageOffsets[language]);
            if (objectCache[0] == null) {
                objectCache[0] = new String[143];
            }

            String[] strings = (String[])objectCache[0];

            for(i = 0; i < 143; ++i) {
                // With rangeStart at -1 all 143 strings are stored; otherwise strings outside the
                // range are read and dropped, and reading stops once past rangeEnd.
                if (rangeStart == -1 || i >= rangeStart && i <= rangeEnd) {
                    strings[i] = dataInputStream.readUTF();
                } else {
                    dataInputStream.readUTF();
                }

                if (rangeEnd != -1 && i > rangeEnd) {
                    break;
                }
            }

            rangeStart = -1;
            rangeEnd = -1;
            return null;
        } else if (fileId < 42) {
            int bytesRead = 0;
            short firstFrame = dataInputStream.readShort();
            short lastFrame = dataInputStream.readShort();
            // Counts 4 bytes for the two frame ids plus 12 per frame of six shorts; first 10 and
            // last 14 give four frames, 4+4*12 = 52, and the 8 name bytes make 60, leaving
            // entrySize-60 bytes of image data.
            bytesRead += 4 + (lastFrame - firstFrame) * 12;

            int i;
            for(i = firstFrame; i < lastFrame; ++i) {
                short[] frame = new short[7];

                for(int j = 0; j < 6; ++j) {
                    frame[j] = dataInputStream.readShort();
                }

                frame[6] = (short)fileId;
                frames[i] = frame;
            }

            // An 8-byte name refers to an external image file instead of embedded data
            byte[] nameBytes = new byte[8];
            String imageName = "";

            for(i = 0; i < 8; ++i) {
                nameBytes[i] = dataInputStream.readByte();
                // Zero bytes are dropped, so a shorter name is padded with zeros; an all-zero name
                // means the image is embedded.
                if (nameBytes[i] != 0) {
                    imageName = imageName + (char)nameBytes[i];
                }
            }

            bytesRead += 8;
            if (!imageName.equals("")) {
                // The rest of the entry is skipped and the name returned, so loadObjects can load
                // that image after the archive is closed.
                skipFully(dataInputStream, entrySize - bytesRead);
                return imageName;
            }

            byte[] imageData = readFully(dataInputStream, new byte[entrySize - bytesRead], entrySize - bytesRead);
            objectCache[fileId] = Image.createImage(imageData, 0, imageData.length);
        } else {
            byte[] data = readFully(dataInputStream, new byte[entrySize], entrySize);
            objectCache[fileId] = data;
        }

        return null;
    }

    public static final synchronized void unload(int file) {
        loadGroup(2)[0] = (short)file;
        unloadObjects(2);
    }

    public static final synchronized void unloadObjects(int groupId) {
        short[] ids = loadGroup(groupId);

        for(int i = 0; i < ids.length; ++i) {
            short fileId;
            // Image entries 1..41 also clear every frame record whose last field names them.
            if ((fileId = ids[i]) < 42 && fileId > 0) {
                for(int j = 0; j < frames.length; ++j) {
                    short[] frame;
                    if (((frame = frames[j]) != null)&& (frame[6] == fileId)) {
                        frames[j] = null;
                    }
                }

                objectCache[fileId] = null;
            } else {
                objectCache[fileId] = null;
            }
        }

        System.gc();
    }

  public static final Object getObject(int id) {
        return objectCache[id];
    }

   public static final String getString(int stringId) {
        // The string table, entry 0, must be loaded first.
        return ((String[])getObject(0))[stringId];
    }

    // Replaces %1..%9 in the string with the matching argument
    public static final String formatString(int stringId, String[] args) {
        String template = getString(stringId);
        String result = "";

        int start;
        int percent;
        // Each % starts a two-character marker whose digit selects args[digit-1]; "Score %1 of %2"
        // with {"5","9"} gives "Score 5 of 9".
        for(start = 0; (percent = template.indexOf('%', start)) != -1; start = percent + 2) {
            result = result + template.substring(start, percent);
            result = result + args[template.charAt(percent + 1) - '1'];
        }

        return result + template.substring(start, template.length());
    }

   public static final synchronized String[] loadLanguageNames() {
        String[] languageNames = new String[6];
        Object[] header = loadHeader();

        // Reads only the language-name list at the head of entry 0, skipping each offset, and
        // caches no strings.
        String fileName = ((String[])header[1])[0];
        int offset = ((int[])header[0])[0];

        try {
            DataInputStream dis = new DataInputStream(GameController.midlet.getClass().getResourceAsStream("/" + fileName));
            skipFully(dis, offset);

            for(int i = 0; i < languageNames.length; ++i) {
                languageNames[i] = dis.readUTF();
                dis.readInt();
            }

            dis.close();
        } catch (IOException ioe) {
        }

        return languageNames;
    }

  public static final short[] getSequence(int seqId)
    {
        return sequences[seqId];
    }

  public static final int getFrameField(int frameId, int fieldIdx)
    {
        return frames[frameId][fieldIdx];
    }

  public static final void drawSequence(int x, int y, int frameIndex, int sequenceId, Graphics g)
    {
        short[] sequence = getSequence(sequenceId);
        // frameIndex is a position in the sequence; the value stored there is the frame id.
        int frame = sequence[frameIndex];
        drawFrame(x, y, frame, g);
    }

    public static final void drawFrame(int x, int y, int frame, Graphics g) {
        short[] frameFields = frames[frame];

        // Subtracting the anchor fields makes (x, y) mark the frame's anchor point.
        int orgX = x - frameFields[4];
        int orgY = y - frameFields[5];

        final int frameLeft = orgX;
        final int frameTop = orgY;

        x = g.getClipX();
        y = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();

        int visibleWidth = frameFields[2];
        int visibleHeight = frameFields[3];

        // The frame rectangle is intersected with the current clip; a 20-pixel-wide frame starting
        // at x -5 with the clip starting at 0 keeps 15 pixels starting at 0.
        if (orgX < x) {
            visibleWidth -= x - orgX;
            orgX = x;
        }
        if (orgY < y) {
            visibleHeight -= y - orgY;
            orgY = y;
        }
        if (orgX + visibleWidth > x + width) {
            visibleWidth = x + width - orgX;
        }
        if (orgY + visibleHeight > y + height) {
            visibleHeight = y + height - orgY;
        }
        if (visibleWidth > 0 && visibleHeight > 0) {
            // Clipping to the frame shows only its part of the image, which is drawn so its source
            // offset lands on the frame origin; the caller's clip is restored afterwards.
            g.setClip(orgX, orgY, visibleWidth, visibleHeight);
            g.drawImage((Image)objectCache[frameFields[6]], frameLeft - frameFields[0], frameTop - frameFields[1], Graphics.LEFT | Graphics.TOP);
            g.setClip(x, y, width, height);
        }
    }
}
