/*
 * Template for page analyzers: fill stores the context and page, walks each shape of each layer in
 * order and hands it to analyze. The processed list exists only during one fill call, between
 * start and end, so subclasses can skip shapes they already handled on that page.
 */
package com.evlaro.svg.text;

import com.evlaro.svg.MultiPageCtx;

import java.util.Vector;

public abstract class BasicAnalyzer implements Analyzer
{
protected Vector<Primitive> processed = null;
protected MultiPageCtx mpctx;
protected PageSpec pspec;

protected void start()
{
processed = new Vector<Primitive>();
}

protected void end()
{
processed = null;
}

protected abstract void analyze(Primitive p);

@Override
public void fill(MultiPageCtx mpctx, PageSpec pspec)
{
this.mpctx = mpctx;
this.pspec = pspec;
start();
for(int i = 0; i < pspec.layers.size(); i++)
	{
	LayerSpec lspec = pspec.layers.get(i);
	for(int j = 0; j < lspec.shapes.size(); j++)
		{
		Primitive p = lspec.shapes.get(j);
		// An exception from one shape is printed and the walk goes on with the next shape.
		try {
		analyze(p);
		} catch(Exception e) { e.printStackTrace(); }
		}
	}
end();
}
}
