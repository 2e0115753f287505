package app;

/**
 * A glyph set sent by the server (code 15) or built in: [ushort count] then per glyph
 * [ushort char][ubyte length][length bytes], stored into the set's ChunkState.
 */
public final class Asset
{
    /** Glyphs loaded into this set. */
    int count;

    public static Asset load(Asset asset, Callback buf, ChunkState glyphs)
    {
        if(asset == null)
            asset = new Asset();
        int n = buf.readUnsignedShort();
        for(int i = 0; i < n; i++)
        {
            char ch = (char) buf.readUnsignedShort();
            // The length is one unsigned byte, so a glyph holds at most 255 bytes.
            byte data[] = new byte[buf.readUnsignedByte()];
            buf.readBytes(data, 0, data.length);
            glyphs.putGlyph(ch, data);
        }
        // The count grows by the glyphs read, so loading again into an existing set adds to its
        // total.
        asset.count += n;
        return asset;
    }
}
