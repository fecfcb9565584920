package net.sydavik.valenbisi;

import java.util.ArrayList;

/**
 * Merge sort of station distances, nearest first. Equal distances keep their order.
 */
public class Mergesort {

	/**
	 * Sorts the list in place, so callers keep using the same list.
	 */
	public static void sort(ArrayList<DistanceHelper> list) {
		if (list.size() < 2) return;
		int middle = list.size() / 2;
		ArrayList<DistanceHelper> left = new ArrayList<DistanceHelper>(list.subList(0, middle));
		ArrayList<DistanceHelper> right = new ArrayList<DistanceHelper>(list.subList(middle, list.size()));
		sort(left);
		sort(right);
		int l = 0, r = 0;
		for (int i = 0; i < list.size(); i++) {
			if (r >= right.size() || (l < left.size() && left.get(l).getDistance() <= right.get(r).getDistance())) {
				list.set(i, left.get(l++));
			} else {
				list.set(i, right.get(r++));
			}
		}
	}

	/**
	 * A station ID with its distance in metres to the current position.
	 */
	public static class DistanceHelper {
		private String id;
		private double distance;

		public DistanceHelper(String id, double distance) {
			this.id = id;
			this.distance = distance;
		}

		public String getID() {
			return id;
		}

		public double getDistance() {
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}
	}
}
