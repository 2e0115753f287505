package app;

/**
 * Cache entry.
 */
public final class CacheEntry extends CacheNode implements Callback {

	/**
	 * Фиксированная запись не вытесняется при нехватке памяти;
	 * запись persistent удаляется из кэша при обращении к её фрагменту.
	 */
	final boolean fixed, persistent;

	/**
	 * Высота изображения.
	 */
	private int height;

	/**
	 * Глубина изображения.
	 */
	private int depth;

	/**
	 * Точка привязки изображения (X,Y).
	 */
	int originX, originY;

	/**
	 * Ширина записи изображения.
	 */
	private int width;

	/**
	 * Тип записи.
	 */
	byte type;

	/**
	 * Учитываемый размер записи.
	 */
	int size;

	final Chunk chunk;

	/**
	 * Время создания.
	 */
	final long createdAt;

	/**
	 * Данные записи.
	 */
	byte[] data;

	/**
	 * true, если этот старый вход в ожидании обновления.
	 */
	boolean pending = false;

	CacheEntry(byte type, int id, Chunk chunk, int size, byte[] data, boolean fixed, boolean persistent) {
		// createdAt is the starting point of the load-time report sent when the last block
		// arrives.
		this.createdAt = System.currentTimeMillis();
		this.type = type;
		this.id = id;
		this.chunk = chunk;
		this.size = size;
		this.data = data;
		this.fixed = fixed;
		this.persistent = persistent;
	}

	/**
	 * Конструктор фиксированной записи изображения с заданными размерами.
	 */
	CacheEntry(int id, int size, byte[] data, int width, int height) {
		// This is a type 1 entry with no chunk. It is fixed, so evictIdle always skips it.
		this((byte) 1, id, null, size, data, true, false);
		this.height = height;
		this.width = width;
	}

	public final int dataCapacity() {
		// The image header sits 19 bytes before the end of data. parseHeader reads one depth byte
		// and four ints there, 17 bytes in all. data must be set before this is called.
		return data.length - 19;
	}

	/**
	 * Получить высоту.
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Получить данные.
	 */
	public final byte[] getData() {
		return data;
	}

	/**
	 * Получить глубину.
	 */
	public final int getDepth() {
		return depth;
	}

	/**
	 * Получить ширину.
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Координата X точки привязки.
	 */
	public final int getOriginX() {
		return originX;
	}

	/**
	 * Координата Y точки привязки.
	 */
	public final int getOriginY() {
		return originY;
	}

	static CacheEntry createSentinel() {
		// Used for the two ring heads in CacheManager and never put in a type cache.
		return new CacheEntry((byte) 3, 0, null, 68, null, false, false);
	}

	static CacheEntry createRequest(int mid) {
		return new CacheEntry((byte) 1, mid, null, 68, null, false, false);
	}

	public static CacheEntry wrap(int mid, byte[] data) {
		// The counted size is the data length plus 82, the same rule setData applies.
		return new CacheEntry((byte) 1, mid, null, data.length + 82, data, false, false);
	}

	public static void parseHeader(CacheEntry e) {
		Callback buf = new PacketBuffer(e.data);
		buf.seek(e.dataCapacity());
		e.depth = buf.readUnsignedByte();
		e.width = buf.readInt();
		e.height = buf.readInt();
		e.originX = buf.readInt();
		e.originY = buf.readInt();
	}
}
