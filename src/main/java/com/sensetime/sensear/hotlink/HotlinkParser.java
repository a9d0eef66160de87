/*
 * Holds polygons keyed by link type, parsed from a JSON string, and finds which polygon contains a
 * touch point once the point is mapped from source to destination coordinates. load replaces every
 * region, and findRegion tests the mapped point against each polygon by splitting it into
 * triangles. Both methods lock the same map, so a lookup never sees a half-loaded set. findRegion
 * returns null until load has stored at least one region.
 */
package com.sensetime.sensear.hotlink;

import android.graphics.Point;
import android.graphics.PointF;

import com.sensetime.sensear.constant.ApiKeys;
import com.sensetime.sensear.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotlinkParser {

	/**
	 * Maps a link type to its polygon's vertices. If regions overlap, the type returned is
	 * whichever one the HashMap iteration reaches first.
	 */
	private Map<String, ArrayList<PointF>> regions = new HashMap<>();

	public HotlinkParser() {
	}

	/**
	 * sizeSrc and sizeDst are {width, height}. The point is shifted by windowSize, scaled per axis
	 * by destination over source, and written into pointDst. Example: source 1000x500, destination
	 * 500x250, offset (100, 50) and point (300, 150) give (100, 50).
	 */
	public String findRegion(int[] sizeSrc, int[] sizeDst, Point windowSize, PointF pointSrc, PointF pointDst) {

		synchronized (regions) {

			if (regions.size() == 0) {
				return null;
			}

			int width = sizeSrc[0];
			int height = sizeSrc[1];

			int parentWidth = sizeDst[0];
			int parentHeight = sizeDst[1];

			// This is float division, so a zero source width or height gives an infinite or NaN
			// scale instead of an exception.
			float scaleWidth = (float) parentWidth / width;
			float scaleHeight = (float) parentHeight / height;

			mapPoint(pointSrc.x, pointSrc.y, scaleWidth, scaleHeight, windowSize.x, windowSize.y, pointDst);

			LogUtil.error("HotlinkParser", "new position: " + pointDst.toString());

			for (String linkType : regions.keySet()) {
				ArrayList<PointF> pointSet = regions.get(linkType);
				if (isInside(pointSet, pointDst.x, pointDst.y)) {
					return linkType;
				}
			}
		}

		return null;
	}

	public void load(String region) {

		if (region == null || region.length() == 0) {
			return;
		}

		synchronized (regions) {

			// The old regions are cleared before parsing. Malformed JSON therefore leaves only the
			// entries parsed before the error.
			regions.clear();

			try {
				JSONObject regionObject = new JSONObject(region);
				Iterator<String> iterator = regionObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Each top-level value is read as text and parsed again as an object. Its type
					// field becomes the map key, so when two entries share a type the last one
					// wins.
					String serviceString = regionObject.optString(key, null);
					if (serviceString != null) {
						JSONObject serviceObject = new JSONObject(serviceString);
						String pointsString = serviceObject.optString(ApiKeys.LINK_POINTS, null);
						String typeString = serviceObject.optString(ApiKeys.LINK_TYPE, null);
						ArrayList<PointF> pointSet = parsePoints(pointsString);
						if (typeString != null && pointSet != null) {
							regions.put(typeString, pointSet);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private ArrayList<PointF> parsePoints(String pointString) {

		if (pointString == null) {
			return null;
		}

		try {

			JSONArray pointArray = new JSONArray(pointString);
			int size = pointArray.length();

			ArrayList<PointF> pointSet = new ArrayList<>();

			for (int i = 0; i < size; i++) {
				JSONArray pointXY = pointArray.getJSONArray(i);
				// Pairs that don't have exactly two values are skipped. optInt truncates
				// coordinates to integers and turns a non-numeric value into 0.
				if (pointXY.length() == 2) {
					PointF pointF = new PointF();
					int x = pointXY.optInt(0);
					int y = pointXY.optInt(1);
					pointF.x = x;
					pointF.y = y;
					LogUtil.error("HotlinkParser", "p: " + pointF.toString());
					pointSet.add(pointF);
				}
			}

			return pointSet;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The 2D cross product of (p1 - p3) and (p2 - p3). It is zero when the three points lie on one
	 * line.
	 */
	private float cross(PointF p1, PointF p2, PointF p3) {
		return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
	}

	private int pointInTriangle(final PointF[] triangle, PointF p) {

		for (int i = 0; i < 3; ++i) {
			// For each vertex v, the point is ruled out when the other two vertices lie strictly
			// on the same side of the line through v and p. A zero product does not rule the point
			// out, so points on an edge can count as inside.
			if (cross(p, triangle[i], triangle[(i + 1) % 3]) * cross(p, triangle[(i + 2) % 3], triangle[(i + 1) % 3]) > 0) {
				return 0;
			}
		}
		return 1;

	}

	private boolean isInside(final ArrayList<PointF> pointSet, float x, float y) {

		PointF[] triangle = new PointF[3];

		PointF p = new PointF();
		p.x = x;
		p.y = y;

		// A polygon with n vertices gives n - 2 triangles, and fewer than three vertices never
		// match. For a convex polygon the triangles cover exactly its area.
		int numVertices = pointSet.size();

		// 依次检查以第一个顶点为公共顶点、与每两个相邻顶点组成的三角形
		for (int i = 0; i + 2 < numVertices; i++) {

			triangle[0] = pointSet.get(0);
			triangle[1] = pointSet.get(i + 1);
			triangle[2] = pointSet.get(i + 2);

			int insideTriangle = pointInTriangle(triangle, p);

			if (insideTriangle == 1) {

				return true;
			}
		}

		return false;
	}

	private void mapPoint(float x0, float y0, float widthRatio, float heightRatio, int offsetX, int offsetY, PointF nPoint) {

		// The offset is subtracted before scaling, so it is in source units.
		nPoint.x = (x0 - offsetX) * widthRatio;
		nPoint.y = (y0 - offsetY) * heightRatio;
	}
}
