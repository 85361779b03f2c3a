package app.danmaku;

import tv.galsania.edu.art.struct.impl.StructBarrage;

import f.a.a.b.b.c_2;

public class BarrageParserSource implements c_2<StructBarrage>
{
	public final StructBarrage barrage;

	public BarrageParserSource(StructBarrage request) {
		barrage = request;
	}

	@Override
	public StructBarrage a() {
		return barrage;
	}

	@Override
	public void release() {
	}
}
