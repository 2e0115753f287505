/*
 * Client-side cache of server-delivered chunks, image entries and glyphs, kept under a byte budget
 * with eviction. Entries sit in per-type sparse maps and also on one doubly linked chain that runs
 * from idleRing to activeRing. insert and moveToFront put recently used entries next to
 * activeRing, while evictIdle walks forward from idleRing, so entries near idleRing are removed
 * first. handleMessage decodes incoming server messages by code and fills or drops entries; the
 * request helpers queue outgoing messages through the sender's outbox. totalBytes holds the summed
 * size of linked entries and must change on every link, unlink or data swap. setRemote must run
 * before any path that reads timestamps[0].
 */
package app;

import java.io.IOException;
import java.io.InputStream;

public final class CacheManager implements Callback {
	/**
	 * Загрузка не завершена.
	 */
	private static final int INITIALIZING = -1;

	/**
	 * Окончательно загружено.
	 */
	private static final int READY = 1;

	/**
	 * Лимит размера кэша.
	 */
	private static final int CACHE_LIMIT	= 2000000;

	/**
	 * Минимум объем памяти.
	 */
	private static final int MEM_RESERVE	= 40000;

	/**
	 * Активное кольцо входов.
	 */
	private final CacheEntry activeRing = CacheEntry.createSentinel();

	/**
	 * Кольцо входов бездействует.
	 */
	private final CacheEntry idleRing = CacheEntry.createSentinel();

	/**
	 * Массив кэш по входам типов
	 */
	private final IntSparseArray[] typeCaches = new IntSparseArray[3];

	/**
	 * Массив глобального состояния по ID набор изображений-глиф.
	 */
	private final IntSparseArray chunkStates = new IntSparseArray();

	/**
	 * Loaded assets keyed by type byte; putAsset replaces any earlier asset of the same type.
	 */
	public final IntSparseArray assets = new IntSparseArray();

	/**
	 * Последние метки версий по ID записи.
	 */
	public final IntSparseArray[] timestamps = new IntSparseArray[1];

	/**
	 * Удаленный обработчик.
	 */
	private Callback remote = null;

	/**
	 * Состояние загрузки ассетов.
	 */
	private byte loadState = INITIALIZING;

	/**
	 * Целый размер кэша.
	 */
	private int totalBytes = 0;

	/**
	 * Получатель уведомлений о загруженных данных.
	 */
	public Callback peer = null;

	/**
	 * Наблюдатель кэша.
	 */
	public CacheObserver observer = null;

	/**
	 * Источник встроенных ресурсов.
	 */
	private final Callback source;

	/**
	 * Менеджер памяти.
	 */
	private final Callback memory;

	/**
	 * Интерфейс отправки исходящих сообщений.
	 */
	private final Callback sender;

	/**
	 * Log.
	 */
	private final Callback log;

	/**
	 * Кэш менеджера клиента.
	 */
	public CacheManager(final Callback log,
						final Callback sender,
						final Callback memory,
					   	final Callback source) {
		this.log = log;
		this.sender = sender;
		this.memory = memory;
		this.source = source;
		// reset links the two sentinels to each other, which must happen before any insert touches
		// the chain.
		reset();
	}

	/**
	 * Reads the whole stream in 512-byte steps into a growing buffer, appends a trailing 1 byte
	 * and rewinds for reading. The stream is closed only after a full read, and a null stream
	 * throws IOException.
	 */
	public static Callback readStream(final InputStream is) throws IOException {
		if (is != null) {
			int b;
			PacketBuffer wb = new PacketBuffer(6000);
			while ((b = is.read(wb.buf, wb.count, 512)) > 0) {wb.advance(b);
				wb.ensureCapacity(512);
			}
			is.close();
			// The trailing 1 matches the completion flag that requestEntry checks in the last data
			// byte, so stream-loaded data counts as complete.
			wb.writeByte((byte) 1);
			wb.rewind();
			return wb;
		} else
			throw new IOException();
	}


	public final Callback createEntry(final int mid,
								 final byte[] data,	
								 final int width,
								 final int height) {
		// The +82 overhead matches wrap and setData, so totalBytes stays consistent if this
		// entry's data is replaced later.
		CacheEntry e = new CacheEntry(mid, data.length + 82, data, width, height);

		// No header is parsed here, so the origin is set to -1 on both axes.
		e.originX = -1;
		e.originY = -1;
		// The entry goes to the idle end of the chain, but the constructor marks it fixed, so
		// evictIdle never removes it.
		insert(e, false);
		return e;
	}

	public final void sendFlush() {
		// Forgets every stored version timestamp before queuing request 3.
		timestamps[0].clear();
		Callback buf = newRequest((byte) 3);
		sender.getOutbox().enqueue(buf);
	}
	public final void sendReset() {
		// Only a live remote is shut down; request 4 is queued either way.
		if (remote != null) {
			timestamps[0].clear();
			remote.shutdown();
			remote = null;
		}
		Callback buf = newRequest((byte) 4);
		sender.getOutbox().enqueue(buf);
	}

	/**
	 * Accepts data for a mid that has a stored timestamp, creating the entry if it is absent. Data
	 * is set only once, so a call for an entry that already has data is ignored. Out-of-memory is
	 * logged with the current free memory rather than thrown.
	 */
	public final void onBlockData(long seq, byte[] data, int mid, byte type) {
		try {
			if (timestamps[0].containsKey(mid)) {CacheEntry e = findEntry(mid, true);

				if (e.data == null) {setData(e, data);
					CacheEntry.parseHeader(e);

					if (peer != null)
						peer.onEntryLoaded(mid);

				}} } catch (OutOfMemoryError err) {log.report((short) 1, (short) 124, err.getMessage(), memory.freeMemory());
		}
	}

	/**
	 * Reports the change to the remote, drops the local entry, then queues a fresh request for it
	 * before queuing request 5.
	 */
	public final void onRelease(long seq, int mid, byte type) {
		notifyChange(type, mid, false, seq);
		releaseEntry(type, mid);
		requestEntry(mid);
		Callback buf = newRequest((byte) 5);
		buf.writeByte(type);
		buf.writeInt(mid);
		sender.getOutbox().enqueue(buf);
	}

	public final void onTouch(long seq, int mid, byte type) {
		Callback buf = newRequest((byte) 7);
		buf.writeByte(type);
		buf.writeInt(mid);
		sender.getOutbox().enqueue(buf);}

	/**
	 * Records seq as the version timestamp for mid, which later lets requestEntry fetch from the
	 * remote and notifyChange report the stored version.
	 */
	public final void onStore(long seq, int mid, byte type) {
		timestamps[0].put(mid, new Long(seq));
		Callback buf = newRequest((byte) 6);
		buf.writeByte(type);
		buf.writeInt(mid);
		buf.writeLong(seq);
		sender.getOutbox().enqueue(buf);}

	public final void onAck(int mid, byte type) {
		Callback buf = newRequest((byte) 2);
		buf.writeByte(type);
		buf.writeInt(mid);
		sender.getOutbox().enqueue(buf);}

	public final void sendConfig(final int uid,
							final int keyboardType,
							final int B,
							final short width,
							final short height,
							final int E) {
		Callback buf = new PacketBuffer(40);
		sender.beginMessage((byte) 44, buf);
		buf.writeShort((short) 1);
		buf.writeShort((short) 1);
		buf.writeShort((short) 6);
		buf.writeInt(uid);
		buf.writeInt(keyboardType);
		buf.writeInt(B);
		buf.writeInt(width);
		buf.writeInt(height);
		buf.writeInt(E);
		sender.getOutbox().enqueue(buf);
	}
	
	/**
	 * GC and eviction run only when both the largest free block and total free memory are below
	 * nbytes. Example: with nbytes 40000 and 25000 free after the first GC, idle entries worth
	 * 15000 bytes are evicted. Returns false only when eviction ran and freed less than the
	 * shortfall; the reserve is set to twice nbytes in every case.
	 */
	public final boolean reserveMemory(final int nbytes) {
		boolean freed = true;

		if (memory.maxFreeBlock() < nbytes && memory.freeMemory() < nbytes) {
			// The short sleeps give the collector time to run before free memory is measured
			// again.
			System.gc();

			try {lib.Thread.sleep(50);
			} catch (InterruptedException ignore) {}

			long avail;
			if ((avail = memory.freeMemory()) < nbytes) {

				freed = evictIdle(nbytes - avail);
				System.gc();

				try {lib.Thread.sleep(20);
				} catch (InterruptedException ignore) {}

			}}

		memory.setReserve((long) nbytes << 1);
		return freed;
	}

	/**
	 * On a miss, the space glyph, if present, is stored under ch as a placeholder and ch is
	 * requested from the server. This call still returns null; later calls get the placeholder.
	 */
	public final byte[] getCharData(int id, char ch) {
		ChunkState chunks = getChunkState(id);

		byte[] data = chunks.getGlyph(ch);
		if (data == null) {byte[] src = chunks.getGlyph(' ');
			if (src != null)
				chunks.putGlyph(ch, src);

			requestGlyph(id, ch);
		}

		return data;
	}

	/**
	 * Получить данные ассет определенного типа.
	 */
	public final Asset getAsset(int type) {Asset a = (Asset) assets.get(type);
		// Once loading has finished, a missing type falls back to the asset stored under
		// loadState's value (READY, 1) and the fallback is logged. A result that is still null is
		// logged separately.
		if (a == null && loadState != INITIALIZING) {
			a = (Asset) assets.get(loadState);
			log.report((short) 3, (short) 23, null, type);
		}

		if (a == null)
			log.report((short) 2, (short) 23, null, type);

		return a;
	}

	/**
	 * Returns the entry only when its data is complete, meaning its last byte is 1; otherwise
	 * null. On a miss, ids 101 and 102 load synchronously from the built-in source. Other ids get
	 * an empty placeholder on the active side and are fetched from the remote by stored timestamp
	 * when possible; otherwise block 0 is requested from the server.
	 */
	public final Callback requestEntry(int mid) {CacheEntry e = findEntry(mid, false);
		if (e == null) {
			if (101 == mid || 102 == mid) {
				return loadFromSource(mid);
			} else {
				insert(CacheEntry.createRequest(mid), true);

				if (remote != null && isRemoteId(mid) && timestamps[0].get(mid) != null)
					remote.fetch(((Long) timestamps[0].get(mid)).longValue(), mid);
				else
					requestBlock(mid, 0);			
			}
		return null;
		}
		
		// A hit counts as use: the entry moves next to activeRing, last in eviction order.
		moveToFront(e);
	
		return e.data == null || e.data[e.data.length - 1] == 0 ? null : e;
	}

	public final byte[] getEntryData(int mid, byte type) {CacheEntry e = getFromType(type, mid);

		return e == null ? null : e.data;
	}

	/**
	 * Persistent chunks are dropped from the cache on this access, yet the chunk is still
	 * returned. Other chunks move to the recently used end. With wait set, a miss queues a chunk
	 * request.
	 */
	public final Chunk findChunk(int mid, boolean wait) {CacheEntry e = getFromType(0, mid);

		if (e != null) {
			if (e.persistent) {
				releaseEntry(0, mid);
			} else {
				moveToFront(e);
			}

			return e.chunk;
		}

		if (wait)
			requestChunk(mid);

		return null;
	}

	public final void sendSync(int client) {
		Callback buf = newRequest((byte) 8);
		buf.writeInt(client);
		sender.getOutbox().enqueue(buf);
	}

	/**
	 * Replaces all three type maps and relinks the sentinels to each other, so every node
	 * previously on the chain is cut off from it.
	 */
	public final void reset() {
		for (byte t = 0; t < typeCaches.length; t++)
			typeCaches[t] = 2 == t ? new IntSparseArray(CacheNode.class) : new IntSparseArray();

		idleRing.next = activeRing;
		activeRing.prev = idleRing;
		totalBytes = 0;
	}

	/**
	 * Загрузить все встроенные файлы ассетов.
	 */
	public final void loadAll() {
		// An IOException from any manifest stops the loop and is logged, yet loadState still
		// becomes READY, which enables getAsset's fallback.
		try {byte type;
			for (InputStream i : source.getManifests()) {
				Callback wb = CacheManager.readStream(i);
				// The first byte of each manifest selects the asset type and its chunk state.
				type = wb.readByte();
				putAsset(type, Asset.load(null, wb, getChunkState(type)));
			}} catch (IOException e) {
			log.report((short) 2, (short) 66, "f");
		}
		
		loadState = READY;
	}

	public final void handleMessage(final int code, final Callback buf) {
		// Every message first tries to keep MEM_RESERVE bytes available, evicting idle entries if
		// needed.
		reserveMemory(MEM_RESERVE);
		
		switch (code) {
			case 23:
				reset();
				log.report((short) 5, (short) 72, Long.toString(memory.freeMemory()));
				break;
			case 19: {
				// Drops the chunk locally and sends it as a one-id release batch.
				int mid = buf.readInt();
				releaseEntry(0, mid);
				IntList batch = new IntList();
				batch.add(mid);
				sendBatch(batch, null);
				break;
			}
			case 49: {
				if (remote == null) {
					sendReset();
					break;
				}
				// Without a remote a reset is sent instead. Otherwise a count-prefixed list of
				// (mid, timestamp) pairs overwrites the stored versions.
				int count = buf.readUnsignedShort();
				for (int index = 0; index < count; index++) {
					int mid = buf.readInt();
					timestamps[0].put(mid, new Long(buf.readLong()));
				}
				break;
			}
			case 47:
				processBatch(buf);
				break;
			case 42: {
				int mid = buf.readInt();
				Chunk chunk = findChunk(mid, false);

				if (chunk != null) {
					chunk.update(buf);
					if (peer != null)
						peer.onChunkUpdated(mid);
				}
				break;
			}
			case 21: {
				// Block transfer: each block is 14000 bytes, and lastIndex is the index of a
				// trailing completion flag, so the buffer holds lastIndex+1 bytes.
				int mid = buf.readInt();
				int index = buf.readInt();
				int lastIndex = buf.readInt();
				int len = buf.readInt();
				byte flag = buf.readByte();
				// Rejects negative values, a lastIndex whose +1 would overflow, and blocks that
				// would run past the flag byte. The long product keeps index*14000 from
				// overflowing.
				if (index < 0 || len < 0 || lastIndex < 0 || lastIndex == Integer.MAX_VALUE
						|| (long) index * 14000 + len > lastIndex) {
					log.report((short) 3, (short) 28, null, index);
					break;
				}
				// Only block 0 may create the entry; later blocks for an unknown mid are logged
				// and dropped.
				CacheEntry entry = findEntry(mid, index == 0);
				if (entry == null) {
					log.report((short) 3, (short) 28, null, index);
				} else {
					byte[] data = index == 0 ? memory.allocate(lastIndex + 1) : entry.data;
					// Later blocks must land in the buffer block 0 allocated, which is checked by
					// its length.
					if (index != 0 && (data == null || data.length != lastIndex + 1)) {
						log.report((short) 3, (short) 28, null, index);
						break;
					}
					if (index == 0) {
						// A failed allocation drops the placeholder and returns, skipping the
						// break.
						if (data == null) {
							releaseEntry(1, mid);
							return;
						} else {
							// Flag 0 marks the data incomplete, so requestEntry returns null until
							// the last block arrives.
							data[lastIndex] = 0;
							setData(entry, data);
						}
					}

					buf.readBytes(data, index * 14000, len);
					// The transfer is complete when this block ends exactly at the flag. Example:
					// lastIndex 30000 and block 2 with len 2000 give 28000+2000=30000. Otherwise
					// block index+2 is requested if it starts before lastIndex: with lastIndex
					// 30000 and block 0 of 14000 bytes, 30000 > 28000 asks for block 2.
					if (lastIndex == index * 14000 + len) {
						data[lastIndex] = 1;
						CacheEntry.parseHeader(entry);

						if (peer != null) {
							peer.onEntryLoaded(mid);
							sender.reportTiming((byte) 1, mid, (int) (System.currentTimeMillis() - entry.createdAt), false);

						}
						// Flag bit 1 marks a remote-id entry as cached on the remote after it is
						// reported.
						boolean cache = (flag & 1) != 0;
						if (remote != null && isRemoteId(mid) && cache) {
							notifyChange((byte) 1, mid, false, -1);
							remote.markCached(mid);
						}
					} else if (lastIndex > (long) (index + 2) * 14000)
						requestBlock(mid, index + 2);
				}
				break;
			}
			case 11: {
				int mid = buf.readInt();
				byte subId = buf.readByte();
				try {
					boolean wait = buf.readBoolean();
					int visibility = buf.readInt();
					// The size count read from the buffer is multiplied by four.
					int dataLen = buf.readSize() << 2;

					// Sub-id 0 carries a new chunk, with entry size equal to the data length plus
					// 68. Visibility bit 4 makes it fixed, bit 8 keeps it from being persistent
					// and bit 0x10 marks it touchable.
					if (subId == 0) {
						Chunk chunk = new Chunk(observer);
						chunk.read(buf);
						boolean permanent = (visibility & 8) != 0;
						insert(new CacheEntry((byte) 0, mid, chunk, dataLen + 68, null, (visibility & 4) != 0, !permanent), true);
						boolean touchable = (visibility & 0x10) != 0;
						if (peer != null)
							peer.onChunk(mid, chunk, wait, touchable);
					} else if (reserveMemory(MEM_RESERVE + dataLen)) {
						// Other sub-ids append to a cached chunk only after room is reserved; with
						// no cached entry, the data goes to the peer.
						CacheEntry e = getFromType(0, mid);
						if (e == null) {
							if (peer != null)
								peer.onChunkData(mid, buf);
						} else {
							Chunk chunk = e.chunk;
							if (chunk == null) {
								log.report((short) 3, (short) 92, null, mid);
							} else {
								chunk.append(buf);
								// Size and totalBytes grow together, so a later removal subtracts
								// the same amount.
								e.size += dataLen;
								totalBytes += dataLen;
							}
						}
					} else
						log.report((short) 3, (short) 122, null, mid);
				} catch (IllegalArgumentException e) {
					log.reportError((short) 34, mid + "," + subId, e);
				}
				break;
			}
			case 15:
				try {
					byte cacheId = buf.readByte();
					// The earlier asset of this type, if any, is passed to Asset.load along with
					// the buffer.
					putAsset(cacheId, Asset.load((Asset) assets.get(cacheId), buf, getChunkState(cacheId)));
					if (peer != null)
						peer.onAssetsChanged();
				} catch (OutOfMemoryError err) {
					log.reportError((short) 27, null, err);
				}

				break;
			default:
				// Unknown codes are logged; registerTypes lists the codes handled above.
				log.report((short) 2, (short) 24);
		}
	}

	/**
	 * Installing a remote replaces the stored version timestamps with fresh empty maps.
	 */
	public final void setRemote(Callback client) {
		remote = client;

		for (byte t = 0; t < timestamps.length; t++)
			timestamps[t] = new IntSparseArray();
	}

	public final void setObserver(CacheObserver observer) {
		this.observer = observer;
	}

	/**
	 * Creates and registers a ChunkState on first use, backed by the shared type-2 map.
	 */
	private ChunkState getChunkState(int id) {
		ChunkState chunks = (ChunkState) chunkStates.get(id);

		if (chunks == null) {
			chunks = new ChunkState(this, id, typeCaches[2]);
			chunkStates.put(id, chunks);
		}

		return chunks;
	}

	/**
	 * Unlinks n and relinks it just before activeRing, the end evictIdle reaches last. n must
	 * already be on the chain.
	 */
	final void moveToFront(CacheNode n) {
		n.prev.next = n.next;
		n.next.prev = n.prev;
		n.next = activeRing;
		n.prev = activeRing.prev;
		n.prev.next = n;
		activeRing.prev = n;
	}

	private void putAsset(byte type, Asset asset) {
		assets.put(type, asset);
	}

	/**
	 * Any existing entry with the same type and id is removed first, so its size is not counted
	 * twice. Other node kinds are only linked and counted, not put into a type map here. Exceeding
	 * CACHE_LIMIT evicts the excess; for example, totalBytes 2050000 evicts 50000 bytes.
	 */
	final void insert(CacheNode e, boolean active) {
		if (e instanceof CacheEntry) {
			CacheEntry entry = (CacheEntry) e;
			int x = entry.id;
			releaseEntry(entry.type, x);
			typeCaches[entry.type].put(x, e);
		}
		totalBytes += sizeOf(e);

		if (active) {
			e.next = activeRing;
			e.prev = activeRing.prev;
			e.prev.next = e;
			activeRing.prev = e;
		} else {
			e.prev = idleRing;
			e.next = idleRing.next;
			e.next.prev = e;
			idleRing.next = e;
		}
		if (totalBytes > CacheManager.CACHE_LIMIT)
			evictIdle((long) (totalBytes - CacheManager.CACHE_LIMIT));

	}

	private CacheEntry getFromType(final int type, final int id) {
		return (CacheEntry) typeCaches[type].get(id);
	}

	/**
	 * The map key is removed even when e is null. The chain and totalBytes change only for a
	 * non-null node, whose size is returned (0 otherwise).
	 */
	private int removeEntry(int type, int mid, CacheNode e) {
		typeCaches[type].remove(mid);
		int size = 0;
		if (e != null) {
			e.prev.next = e.next;
			e.next.prev = e.prev;
			size = sizeOf(e);
			totalBytes -= size;
		}

		return size;
	}

	/**
	 * Type 2 is read through lookup, other types through get.
	 */
	public final int releaseEntry(int type, int id) {CacheNode e;
		if (type == 2) {
			e = (CacheNode) typeCaches[type].lookup(id);
		} else {
			e = (CacheNode) typeCaches[type].get(id);
		}
		return removeEntry(type, id, e);
	}

	public final void registerTypes(IntList types) {
		types.add(15);
		types.add(21);
		types.add(11);
		types.add(19);
		types.add(23);
		types.add(42);
		types.add(47);
		types.add(49);
	}

	/**
	 * With create set, a missing type-1 entry is added as an empty placeholder at the idle end.
	 */
	private CacheEntry findEntry(final int mid, final boolean create) {
		CacheEntry e = getFromType(1, mid);

		if (e == null && create) {
			e = CacheEntry.createRequest(mid);
			insert(e, false);
		}

		return e;
	}

	/**
	 * Built-in images are read whole, wrapped, header-parsed and linked as active. A read failure
	 * is logged and yields null.
	 */
	private Callback loadFromSource(final int mid) {
		try {
			CacheEntry e = CacheEntry.wrap(mid,
							CacheManager.readStream(source.getImage(mid)).toByteArray());
			CacheEntry.parseHeader(e);
			insert(e, true);

			return e;
		} catch (IOException error) {
			log.report((short) 2, (short) 66, "l" + mid);
			return null;
		}
	}

	/**
	 * Glyph nodes count their byte array plus 36 bytes of overhead.
	 */
	private static int sizeOf(CacheNode e) {
		return e instanceof CacheEntry ? ((CacheEntry) e).size : (((byte[]) e.value).length + 8 + 12 + 8 + 8);
	}

	/**
	 * Compares as unsigned 32-bit values, so ids from -1000 to -1 are not remote. Example: -1
	 * reads as 0xffffffff, which is not below 0xfffffc18, giving false.
	 */
	private static boolean isRemoteId(int mid) {
		return (mid & 0xffffffffL) < 0xfffffc18L;
	}

	/**
	 * Every request uses message 48, with a short 1 before the request code byte.
	 */
	private Callback newRequest(byte request) {
		Callback b = new PacketBuffer(40);
		sender.beginMessage((byte) 48, b);
		b.writeShort((short) 1);
		b.writeByte(request);
		return b;
	}

	/**
	 * The stored timestamp for mid is always removed. The remote gets the stored timestamp if one
	 * existed, otherwise seq; it is skipped when seq is -1 and nothing was stored. drop also
	 * removes the entry and tells the observer.
	 */
	private void notifyChange(byte type, int mid, boolean drop, long seq) {
		Long last = (Long) timestamps[0].remove(mid);

		if (drop) {
			releaseEntry(type, mid);
			observer.onEntryRemoved(mid);
		}

		if (seq != -1 || last != null)
			remote.update(last == null ? seq : last.longValue(), mid, type);
	}

	/**
	 * Walks from idleRing toward activeRing until enough bytes are freed. Fixed entries and in-use
	 * chunks stay. A type-1 entry without data is only marked pending on the first pass and is
	 * removed on a later one. Other nodes are removed only while the type-2 map holds more than
	 * 256, grouped by mid >> 16. Returns whether freed reached needed.
	 */
	private boolean evictIdle(long needed) {
		IntList toRelease = new IntList();
		IntSparseArray missing = new IntSparseArray();
		int freed = 0;
		// Moving on via n.next after a removal works because removeEntry relinks only the
		// neighbours and leaves n's own links intact.
		for (CacheNode n = idleRing.next; freed < needed && activeRing != n; n = n.next) {
			if (n instanceof CacheEntry) {
				CacheEntry e = (CacheEntry) n;
				if (!e.fixed && (e.type != 0 || !e.chunk.isInUse())) {
					boolean stale;
					if (!(stale = e.type == 1 && e.data == null) || e.pending) {freed += removeEntry(e.type, e.id, e);

						if (stale)
							log.report((short) 5, (short) 86, null, e.id);

						if (e.type == 0)
							toRelease.add(e.id);

					} else
						e.pending = true;
				}
			} else if (typeCaches[2].size() > 256) {
				int mid = n.id;
				freed += removeEntry(2, mid, n);
				int setId = mid >> 16;
				StringBuffer buf = (StringBuffer) missing.get(setId);

				if (buf == null) {buf = new StringBuffer();
					missing.put(setId, buf);}

				// (char) mid keeps the low 16 bits; for example, mid 0x00020041 is grouped under
				// set 2 as 'A'.
				buf.append((char) mid);
			}}

		if (toRelease.size() > 0 || missing.size() > 0)
			sendBatch(toRelease, missing);

		return freed >= needed;
	}

	/**
	 * Requires a remote, otherwise sends a reset. Reads a one-byte command count. Command 1
	 * carries a change (type, mid, seq, drop flag), 3 syncs the remote and 9 restarts it.
	 */
	private void processBatch(Callback buf) {
		if (remote == null) {
			sendReset();
			return;
		}

		int remain = buf.readUnsignedByte();
		long seq;
		while (--remain >= 0) {
			byte command;
			switch (command = buf.readByte()) {
				case 1:
					byte type = buf.readByte();
					int mid = buf.readInt();
					seq = buf.readLong();
					notifyChange(type, mid, buf.readBoolean(), seq);
					break;
				case 3:
					remote.sync();
					break;
				case 9:
					remote.restart();
					break;
				default:
					log.report((short) 3, (short) 123, "", command);}}}

	/**
	 * Message 8: a short count and the released chunk ids, then a byte count of glyph sets, each
	 * as a set-id byte and a string of glyph chars. A null missing writes a zero count.
	 */
	private void sendBatch(IntList release, IntSparseArray missing) {
		int freeCount = release.size();
		Callback b = new PacketBuffer(40);
		sender.beginMessage((byte) 8, b);
		b.writeShort((short) freeCount);

		for (int idx = 0; idx < freeCount; idx++)
			b.writeInt(release.get(idx));

		if (missing == null) {b.writeByte((byte) 0);
		} else {
			int[] keys = missing.keys();
			b.writeByte((byte) keys.length);

			for (int idx = 0; idx < keys.length; idx++) {
				int key = keys[idx];
				StringBuffer buf = (StringBuffer) missing.get(key);
				b.writeByte((byte) key);
				b.writeString(buf.toString());
			}
		}
		sender.getOutbox().enqueue(b);}

	private void requestGlyph(final int id, final char ch) {
		Callback b = new PacketBuffer(40);
		sender.beginMessage((byte) 36, b);
		b.writeInt(id);
		b.writeInt(ch);
		sender.getOutbox().enqueue(b);
	}

	private void requestChunk(final int mid) {
		Callback b = new PacketBuffer(40);
		sender.beginMessage((byte) 3, b);
		b.writeInt(mid);
		sender.getOutbox().enqueue(b);
	}

	/**
	 * Asks for one block of an entry; index counts 14000-byte blocks as handled under code 21.
	 */
	private void requestBlock(final int mid, final int index) {
		Callback b = new PacketBuffer(40);
		sender.beginMessage((byte) 9, b);
		b.writeInt(mid);
		b.writeInt(index);
		sender.getOutbox().enqueue(b);
	}

	/**
	 * Вставка заданных данных в запись.
	 */
	private void setData(final CacheEntry cacheEntry, final byte[] data) {
		// Replaces the data and sets size to its length plus 82, shifting totalBytes by the
		// difference.
		int oldSize = cacheEntry.size;
		cacheEntry.size = data.length + 82;
		cacheEntry.data = data;
		
		totalBytes += cacheEntry.size - oldSize;
	}

}
