// Stand-in for the map SDK's Symbol: keeps the colours, widths and stroke set on it.
package com.baidu.mapapi.map;

public class Symbol {
	public Color color;
	public int status;
	public int width;
	public Stroke stroke;

	public void setSurface(Color color, int status, int width, Stroke stroke) {
		this.color = color;
		this.status = status;
		this.width = width;
		this.stroke = stroke;
	}

	public void setLineSymbol(Color color, int width) {
		this.color = color;
		this.width = width;
	}

	public void setPointSymbol(Color color) {
		this.color = color;
	}

	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;

		public Color() {
		}

		/** Takes an ARGB colour int apart. */
		public Color(int argb) {
			alpha = argb >>> 24;
			red = (argb >> 16) & 0xff;
			green = (argb >> 8) & 0xff;
			blue = argb & 0xff;
		}
	}

	public static class Stroke {
		public final int width;
		public final Color color;

		public Stroke(int width, Color color) {
			this.width = width;
			this.color = color;
		}
	}
}
