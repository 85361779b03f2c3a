/*
 * Hands a fetched StructBarrage to the danmaku loader through IDataSource. data() returns it
 * unchanged, and release() has nothing to free.
 */
package app.danmaku;

import tv.galsania.edu.art.struct.impl.StructBarrage;

import master.flame.danmaku.danmaku.parser.IDataSource;

public class BarrageParserSource implements IDataSource<StructBarrage>
{
	public final StructBarrage barrage;

	public BarrageParserSource(StructBarrage request) {
		barrage = request;
	}

	@Override
	public StructBarrage data() {
		return barrage;
	}

	@Override
	public void release() {
	}
}
