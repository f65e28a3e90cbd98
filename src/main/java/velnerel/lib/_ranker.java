/*
 * Mutable record with public fields; strName starts as an empty string rather than null.
 */
package velnerel.lib;

/**
 *  @brief One row of a ranking answer: rank (0 = empty slot; the first row carries the result
 *  code), player id and score
 */
public class _ranker {
	public int nRank;
	public String strName = "";
	public int nScore;

	public _ranker() {
	}
}
