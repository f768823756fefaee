/*
 * Holds small int index constants alongside int arrays, all public static members read directly by
 * callers. The index constants count up from zero in several separate runs, so each run numbers
 * positions within some array rather than forming one global sequence. An index can only address
 * an array with more elements than its value.
 */
package app.resources;

public final class StyleableAttrs
{
	public static final int indexA = 0xb;
	public static final int indexB = 0xc;
	public static final int indexC = 0xd;
	public static final int indexD = 0xe;
	public static final int indexE = 0xf;
	/**
	 * Values repeat across constants: indexG, indexI, indexM, lowIndexB, lowIndexE, lowIndexJ,
	 * lowIndexL, lowIndexP and indexM0 are all 0, and indexA and indexX are both 11. A value alone
	 * therefore cannot tell which constant produced it.
	 */
	public static final int indexG = 0x0;
	public static final int indexI = 0x0;
	public static final int indexJ = 0x1;
	public static final int indexK = 0x2;
	public static final int indexM = 0x0;
	public static final int indexN = 0x1;
	public static final int indexO = 0x2;
	public static final int indexP = 0x3;
	public static final int indexQ = 0x4;
	public static final int indexR = 0x5;
	public static final int indexS = 0x6;
	public static final int indexT = 0x7;
	public static final int indexU = 0x8;
	public static final int indexV = 0x9;
	public static final int indexW = 0xa;
	public static final int indexX = 0xb;
	public static final int indexY = 0xc;
	public static final int indexZ = 0xd;
	public static final int indexA0 = 0xe;
	public static final int lowIndexB = 0x0;
	public static final int indexB0 = 0xf;
	public static final int lowIndexC = 0x1;
	public static final int indexC0 = 0x10;
	public static final int indexD0 = 0x11;
	public static final int lowIndexE = 0x0;
	public static final int indexE0 = 0x12;
	public static final int lowIndexF = 0x1;
	public static final int indexF0 = 0x13;
	public static final int lowIndexG = 0x2;
	public static final int indexG0 = 0x14;
	public static final int lowIndexH = 0x3;
	public static final int indexH0 = 0x15;
	public static final int indexI0 = 0x16;
	public static final int lowIndexJ = 0x0;
	public static final int indexJ0 = 0x17;
	/**
	 * indexK0 is 0x18, or 24, so it fits only an array of at least 25 entries, and attrSetL is the
	 * only array here that long.
	 */
	public static final int indexK0 = 0x18;
	public static final int lowIndexL = 0x0;
	public static final int lowIndexM = 0x1;
	public static final int indexM0 = 0x0;
	public static final int lowIndexN = 0x2;
	public static final int indexN0 = 0x1;
	public static final int indexO0 = 0x2;
	public static final int lowIndexP = 0x0;
	public static final int lowIndexQ = 0x1;
	public static final int lowIndexR = 0x2;
	public static final int lowIndexS = 0x3;
	public static final int lowIndexT = 0x4;
	public static final int lowIndexU = 0x5;
	public static final int lowIndexV = 0x6;
	public static final int lowIndexW = 0x7;
	public static final int lowIndexX = 0x8;
	public static final int lowIndexY = 0x9;
	public static final int lowIndexZ = 0xa;
	/**
	 * The arrays differ in length: attrSetA has 2 entries, attrSetD 4, attrSetI and attrSetF 1
	 * each, attrSetK, attrSetH and attrSetExtra 3 each, attrSetO 16 and attrSetL 25.
	 */
	public static final int[] attrSetA = {
			0x7f040159, 0x7f04015a
	};
	public static final int[] attrSetD = {
			0x7f04003a, 0x7f04003b, 0x7f04003d, 0x7f04003e
	};
	public static final int[] attrSetI = {
			0x7f040039
	};
	public static final int[] attrSetK = {
			0x1010109, 0x1010200, 0x7f0400eb
	};
	public static final int[] attrSetO = {
			0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x7f040034, 0x7f040035,
			0x7f0400a8, 0x7f0400fd, 0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f040103,
			0x7f040104, 0x7f04019e, 0x7f0401c3, 0x7f0401c4
	};
	public static final int[] attrSetF = {
			0x7f04003c
	};
	public static final int[] attrSetH = {
			0x101011f, 0x7f0400c0, 0x7f04016e
	};
	/**
	 * With 25 entries, valid positions in this array run from 0 to 24.
	 */
	public static final int[] attrSetL = {
			0x7f0401d0, 0x7f0401d1, 0x7f0401d2, 0x7f0401d3, 0x7f0401d4, 0x7f0401d5, 0x7f0401d6, 0x7f0401d7,
			0x7f0401d8, 0x7f0401d9, 0x7f0401da, 0x7f0401db, 0x7f0401dc, 0x7f0401dd, 0x7f0401de, 0x7f0401df,
			0x7f0401e0, 0x7f0401e1, 0x7f0401e2, 0x7f0401e3, 0x7f0401e4, 0x7f0401e5, 0x7f0401e7, 0x7f0401e8,
			0x7f0401e9
	};
	public static final int[] attrSetExtra = {
			0x1010034, 0x7f0400c2, 0x7f0400c3
	};

}
