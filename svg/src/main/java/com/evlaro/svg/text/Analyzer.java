/*
 * Contract for a pass that reads a page's layers and fills in results on the page spec.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

public interface Analyzer
{
public void fill(MultiPageCtx mpctx, PageSpec pspec);
}
