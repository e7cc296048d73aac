/*
 * Keeps a timed sprite animation in which each frame has a cumulative end tick and one or more
 * 3-byte draw records (sprite index, x offset, y offset). loadFrames reads the counts from a
 * stream, sizes the table, then passes every record through addFrame in stream order. Callers keep
 * playback state in an int handle. getFrameHandle or getEndHandle makes a handle, advanceHandle
 * moves it by elapsed ticks under the playback mode in the low flag bits, and drawFrames draws
 * every record of the handle's frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationTable {
  /**
   * Record i starts at byte i*3; when flag bit 16 is set, the last frameEnds.length bytes map each
   * frame to its last record index.
   */
  private byte[] frameRecords;
  /**
   * Cumulative end tick per frame, so durations 5 and 3 give ends 5 and 8.
   */
  private short[] frameEnds;
  private int flags;
  public int totalTicks;

  public AnimationTable(int frameCount, int recordCount, int flags) {
    int size = recordCount * 3;
    // With equal counts each frame has one record at its own index, so the frame-to-record map and
    // bit 16 are needed only when the counts differ.
    if (frameCount != recordCount) {
      flags |= 16;
      size += frameCount;
    }

    frameRecords = new byte[size];
    frameEnds = new short[frameCount];
    this.flags = flags;
  }

  public void addFrame(int frame, int record, int spriteIndex, int duration,
      int offsetX, int offsetY) {
    int offset = record * 3;
    frameRecords[offset++] = (byte) spriteIndex;
    frameRecords[offset++] = (byte) offsetX;
    frameRecords[offset] = (byte) offsetY;
    if ((flags & 16) != 0) {
      // Each later record of the same frame overwrites this byte, so it ends up holding the
      // frame's last record.
      int last = frameRecords.length - frameEnds.length;
      frameRecords[last + frame] = (byte) record;
    }

    // Only the first record of a frame sets its end tick and adds its duration, so a frame with
    // several records is timed once.
    if (frameEnds[frame] == 0) {
      frameEnds[frame] = (short) (frame == 0 ? duration
          : frameEnds[frame - 1] + duration);
      totalTicks += duration;
    }
  }

  // A handle packs position << 16 | frame << 2 | direction
  // (1 forward, 2 backward, 0 stopped).
  public int getFrameHandle(int frame) {
    return (frame == 0 ? 0 : frameEnds[frame - 1]) << 16 | (frame
        << 2) | 1;
  }

  public int getEndHandle() {
    int type = 2;
    int last = frameEnds.length - 1;
    return totalTicks << 16 | (last << 2) | type;
  }

  public int advanceHandle(int handle, int delta) {
    // Fields are unpacked with unsigned shifts, so the frame takes 14 bits and the position the
    // top 16.
    int type = handle & 3;
    int frame = (handle & 65532) >>> 2;
    int position = (handle & -65536) >>> 16;
    switch (type) {
      case 1:
        position += delta;
        break;
      case 2:
        position -= delta;
        break;
      default:
        break;
    }

    // Bit 16 is masked off so the mode comes from the remaining bits: 0 stops at either end, 1
    // wraps past the end back to frame 0, and 2 turns around at the ends.
    switch (this.flags & -17) {
      case 0:
        if (position >= totalTicks || position <= 0) {
          type = 0;
        }
        break;
      case 1:
        if (position >= totalTicks) {
          position -= totalTicks;
          frame = 0;
        }
        break;
      case 2:
        if (position < 0) {
          position = 0;
          type = 1;
        } else if (position >= totalTicks) {
          type = 2;
        }
      default:
        break;
    }

    switch (type) {
      case 1:
        int last = frameEnds.length - 1;
        // With ends 5 and 8, position 6 from frame 0 passes end 5 and stops at frame 1; the scan
        // never goes past the last frame.
        for (; frame < last && position >= frameEnds[frame]; frame++) {
          ;
        }
        break;
      case 2:
        // Steps back while the position lies before the previous frame's end.
        for (; frame > 0 && position < frameEnds[frame - 1]; frame--) {
          ;
        }
      default:
        break;
    }
    return position << 16 | (frame << 2) | type;
  }

  public void drawFrames(int handle, SpriteFrames sprites, int x, int y,
      int mode) {
    int start = (handle & 65532) >>> 2;
    int first = start;
    if ((flags & 16) != 0) {
      // The frame's records run from just after the previous frame's last record up to this
      // frame's last record, held in first.
      int base = frameRecords.length - frameEnds.length + start;
      if (start != 0) {
        start = (frameRecords[base - 1] & 255) + 1;
      }

      first = frameRecords[base] & 255;
    }
    // Multiplying by three gives the byte offsets of the first and last record, and the loop
    // includes the last one.
    int recStart = start + (start << 1);
    int recEnd = first + (first << 1);
    // Mode 4 draws mirrored: the sprite index moves into the second half of sprites, and the x
    // offset is flipped around the sprite's width.
    if (mode == 4) {
      int half = sprites.frameCount >> 1;
      for (; recStart <= recEnd; recStart += 3) {
        int sprite = (frameRecords[recStart] & 255) + half;
        sprites.drawFrame(sprite, x + frameRecords[recStart + 1]
            - sprites.getFrameWidth(sprite), y - frameRecords[recStart + 2]);
      }
    } else {
      for (; recStart <= recEnd; recStart += 3) {
        sprites.drawFrame(frameRecords[recStart] & 255, x - frameRecords[recStart + 1],
            y - frameRecords[recStart + 2]);
      }
    }
  }

  public static AnimationTable loadFrames(int record, int flags) throws IOException {
    DataInputStream stream = GameCanvas.seekRecord(record);
    stream.readBoolean();
    int frameCount = stream.readUnsignedByte();
    int recordCount = stream.readUnsignedByte();
    AnimationTable table = new AnimationTable(frameCount, recordCount, flags);
    int recordIndex = 0;
    for (int frame = 0; frame < frameCount; frame++) {
      short duration = stream.readShort();
      int n = stream.readUnsignedByte();
      for (int k = 0; k < n; k++) {
        // Java evaluates arguments from left to right, so the three reads take sprite, x and y in
        // stream order.
        table.addFrame(frame, recordIndex, stream.readUnsignedByte(),
            duration, stream.readByte(), stream.readByte());
        recordIndex++;
      }
    }

    return table;
  }
}
