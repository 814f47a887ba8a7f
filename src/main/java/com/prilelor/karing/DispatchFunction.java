/*
 * Adapts two unrelated operations to one two-argument function object, choosing between them by an
 * integer kind. Kind 0 forwards a method-channel call's argument map and result callback to the
 * activity held as target. Any other kind treats target as a list of strings and searches a
 * character sequence for the earliest occurrence of any of them, returning a pair of its position
 * and length.
 */
package com.prilelor.karing;

import tuples.NamedValue;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function2;

import strings.StringMatching;
import strings.StringSearch;

public final class DispatchFunction implements Function2 {
  /**
   * Selects the branch in invoke: 0 for the activity call, any other value for the string search.
   */
  public final int kind;
  /**
   * Either the activity or the list of search strings; its type must fit kind, or the casts in
   * invoke throw ClassCastException.
   */
  public final Object target;

  public DispatchFunction(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    switch (this.kind) {
      case 0:
        return MainActivity.handleMethodCall((MainActivity) this.target, (Map) p1, (MethodChannel.Result) p2);
      default:
        // Finds the first of the listed strings at or after the start index and
        // returns its position together with its length, or null if none occurs.
        List list = (List) this.target;
        CharSequence sequence = (CharSequence) p1;
        int startIndex = (Integer) p2;
        Intrinsics.checkNotNullParameter(sequence, "$this$DelimitedRangesSequence");
        // A single search string takes a direct indexOf path, and the result is rebuilt from
        // (index, string) into (index, length).
        if (list.size() == 1) {
          int size = list.size();
          if (size != 0) {
            if (size == 1) {
              String single = (String) list.get(0);
              int foundIndex = StringSearch.indexOf(sequence, single, startIndex, false, 4);
              NamedValue found =
                  foundIndex >= 0 ? new NamedValue(Integer.valueOf(foundIndex), single) : null;
              if (found != null) {
                return new NamedValue(found.first, Integer.valueOf(
                    ((String) found.second).length()));
              }
              return null;
            }
            throw new IllegalArgumentException("List has more than one element.");
          }
          throw new NoSuchElementException("List is empty.");
        }
        // A negative start is clamped to 0, so -3 scans from the first character.
        int start = startIndex < 0 ? 0 : startIndex;
        ranges.Progression indices = new ranges.IndexRange(start, sequence.length(), 1);
        // Both loops try each position from start up to indices.last and, at each, every candidate
        // in list order, so the leftmost position wins and a tie goes to the earlier list entry;
        // with [";", ","] on "a,b;c" from 0, index 1 matches "," giving (1, 1).
        if (sequence instanceof String) {
          int index = start;
          int last = indices.last;
          // A start past the end yields null at once; an empty list scans every position without a
          // match and also yields null.
          if (index <= last) {
            while (true) {
              Iterator it = list.iterator();
              Object match;
              while (true) {
                if (!it.hasNext()) {
                  match = null;
                  break;
                }
                match = it.next();
                String candidate = (String) match;
                if (StringMatching.regionMatches(0, index, candidate.length(), candidate, (String) sequence, false)) {
                  break;
                }
              }
              String str = (String) match;
              NamedValue pair = str != null ? new NamedValue(Integer.valueOf(index), str) : null;
              if (pair != null) {
                return new NamedValue(pair.first, Integer.valueOf(((String) pair.second).length()));
              }
              // Returning after checking last keeps the index from running past the end.
              if (index != last) {
                index++;
              } else {
                return null;
              }
            }
          } else {
            return null;
          }
        } else {
          int index = start;
          int last = indices.last;
          if (index <= last) {
            while (true) {
              Iterator it2 = list.iterator();
              Object match;
              while (true) {
                if (!it2.hasNext()) {
                  match = null;
                  break;
                }
                match = it2.next();
                String candidate = (String) match;
                // Non-String sequences use this regionMatches overload; otherwise the logic is the
                // same as in the String branch.
                if (StringSearch.regionMatches(candidate, sequence, index, candidate.length(), false)) {
                  break;
                }
              }
              String str2 = (String) match;
              NamedValue pair2 = str2 != null ? new NamedValue(Integer.valueOf(index), str2) : null;
              if (pair2 != null) {
                return new NamedValue(pair2.first, Integer.valueOf(((String) pair2.second).length()));
              }
              if (index != last) {
                index++;
              } else {
                return null;
              }
            }
          } else {
            return null;
          }
        }
    }
  }
}
