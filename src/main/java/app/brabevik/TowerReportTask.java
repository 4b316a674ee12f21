/*
 * Builds one of two plain-text reports from a drive recording and imported tower sites, picked by
 * mode. Both branches parse the recording, build the tower list with the static
 * CoverageModel.bandFilter cleared and then restored, group towers by PCI, and match every located
 * serving and neighbour reading to those groups before calling fitModel. Mode 0 searches
 * whole-degree tilts for each well-measured sector on copied towers and scores grid areas around
 * it. Any other mode compares measured against predicted signal per sector, tries other azimuths
 * and tilts, and publishes a map of 50 m squares through the static OverlayData fields. The model
 * values printed (pathLossExponent, rmsError, referenceFrequency) are read from CoverageModel
 * right after fitModel runs.
 */
package app.brabevik;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Builds the text reports of the tilt advisor (mode 0) and of the model check
 * (any other mode) from a recording and the imported tower sites.
 */
public final class TowerReportTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

  /**
   * Selects the report: 0 runs the tilt advisor, every other value runs the model check.
   */
  public final int mode;
  public final String recordingPath;
  public final String towerPath;
  /**
   * Raw site list handed to CoverageModel.buildSamples in both modes.
   */
  public final List sites;

  /**
   * super(0) gives the Kotlin lambda arity zero, matching Function0 so invoke takes no arguments.
   */
  public TowerReportTask(String recordingPath, String towerPath, List sites, int mode) {
    super(0);
    this.mode = mode;
    this.recordingPath = recordingPath;
    this.towerPath = towerPath;
    this.sites = sites;
  }

  @Override
  public final Object invoke() {
    // Returned unchanged in either mode when parseLog yields null.
    String result = "This file is not a BrabeVik recording.";
    switch (mode) {
      case 0: {
        DriveTestReport report = CellAnalysis2.parseLog(recordingPath, this.towerPath);
        if (report != null) {
          List sites = this.sites;
          // bandFilter is static state shared with other CoverageModel users; it is zeroed only
          // while towers are built and restored in finally, so it comes back even if buildSamples
          // throws.
          int savedBandFilter = CoverageModel.bandFilter;
          CoverageModel.bandFilter = 0;
          ArrayList<CellInfo2> towers;
          try {
            ArrayList<CellInfo2> built = CoverageModel.buildSamples(sites);
            // The tilt search below writes sector.tilt on these objects, and both the baseline
            // grid and every candidate grid are computed from this list.
            towers = new ArrayList<>(built.size());
            // work on copies: the tilts are changed while searching
            for (CellInfo2 tower : built) {
              towers.add(tower.copy());
            }
          } finally {
            CoverageModel.bandFilter = savedBandFilter;
          }
          if (towers.isEmpty()) {
            result = "No towers imported.\n";
          } else {
            // Towers without a PCI stay in towers, so they still shape the grid, but no reading
            // can be matched to them.
            ArrayList<CellInfo2> withPci = new ArrayList<>();
            for (CellInfo2 tower : towers) {
              if (tower.channel != null) {
                withPci.add(tower);
              }
            }
            // Several towers can share one PCI, so each PCI maps to a list; LinkedHashMap keeps
            // first-seen order.
            LinkedHashMap<Integer, List<CellInfo2>> towersByPci = new LinkedHashMap<>();
            for (CellInfo2 tower : withPci) {
              Integer pci = tower.channel;
              List<CellInfo2> sameCode = towersByPci.get(pci);
              if (sameCode == null) {
                sameCode = new ArrayList<>();
                towersByPci.put(pci, sameCode);
              }
              sameCode.add(tower);
            }
            ArrayList<CellReading> matches = new ArrayList<>();
            // A snapshot missing latitude or longitude is skipped entirely, neighbours included;
            // the serving reading is also skipped when isValidSignal rejects its RSRP.
            for (CellSnapshot2 snapshot : (List<CellSnapshot2>) report.readings) {
              Double lat = snapshot.lat;
              if (lat != null) {
                double latValue = lat;
                Double lon = snapshot.lon;
                if (lon != null) {
                  double lonValue = lon;
                  if (CellAnalysis2.isValidSignal(snapshot.rsrp)) {
                    CellAnalysis2.collectMatches(towersByPci, matches, snapshot.pci, snapshot.earfcn, snapshot.rsrp,
                        latValue, lonValue);
                  }
                  for (kotlin.Triple neighbour : (List<kotlin.Triple>) snapshot.neighbours) {
                    int neighbourPci = ((Number) neighbour.getFirst()).intValue();
                    Object neighbourEarfcn = neighbour.getSecond();
                    // the serving cell is already counted above
                    if (neighbourPci != snapshot.pci || ((Number) neighbourEarfcn).intValue() != snapshot.earfcn) {
                      // Only a neighbour equal to the serving cell in both PCI and EARFCN is
                      // skipped; the same PCI on another EARFCN is still matched.
                      CellAnalysis2.collectMatches(towersByPci, matches, ((Number) neighbour.getFirst()).intValue(),
                          ((Number) neighbourEarfcn).intValue(), ((Number) neighbour.getThird()).intValue(), latValue,
                          lonValue);
                    }
                  }
                }
              }
            }
            // The returned flag only chooses the model text and the warning; the matches are
            // grouped by sector key next.
            boolean fitted = CoverageModel.fitModel(matches);
            LinkedHashMap<String, List<CellReading>> readingsBySector = new LinkedHashMap<>();
            for (CellReading reading : matches) {
              String key = reading.cell.key;
              List<CellReading> sectorReadings = readingsBySector.get(key);
              if (sectorReadings == null) {
                sectorReadings = new ArrayList<>();
                readingsBySector.put(key, sectorReadings);
              }
              sectorReadings.add(reading);
            }
            LinkedHashMap<String, List<CellReading>> judged = new LinkedHashMap<>();
            for (Map.Entry<String, List<CellReading>> entry : readingsBySector.entrySet()) {
              // Sectors with fewer than 15 matched readings are not judged at all; for example a
              // sector with 14 gets no tilt search.
              if (entry.getValue().size() >= 15) {
                judged.put(entry.getKey(), entry.getValue());
              }
            }
            if (judged.isEmpty()) {
              result = "No sector of the tower file has 15 or more measurements in this recording (matched by PCI). Check the PCIs of the file, or drive closer to the towers.\n";
            } else {
              // A null grid ends the report with the short "No grid." text.
              Grid grid = CoverageModel.computeGridBounds(towers);
              if (grid == null) {
                result = "No grid.\n";
              } else {
                // Baseline grid with every tower at its built tilt; each sector's before score
                // comes from it.
                ChartData baseline = CoverageModel.computeGrid(grid, towers);
                StringBuilder builder = new StringBuilder();
                builder.append("TILT ADVISOR  " + report.sessionId);
                builder.append("\n");
                builder.append(judged.size() + " sectors seen in this recording. Model: ");
                String modelText;
                if (fitted) {
                  Locale locale = Locale.US;
                  modelText = "fitted to the measurements (n=" + String.format(locale, "%.1f", CoverageModel.pathLossExponent)
                      + ", error " + String.format(locale, "%.1f", CoverageModel.rmsError) + " dB)";
                } else {
                  modelText = "default values (too few matched measurements)";
                }
                builder.append(modelText);
                builder.append("\n");
                // Warns when the fit failed or its error exceeds 10 dB; an error of exactly 10.0
                // gives no warning.
                if (!fitted || CoverageModel.rmsError > 10.0) {
                  builder.append("WARNING: the model does not fit the measurements well"
                      + (fitted ? " (error above 10 dB)" : "")
                      + ". Run Model check first: wrong azimuths or positions in the tower file make these suggestions unreliable.");
                  builder.append("\n");
                }
                builder.append("Tilts below are relative: the tower file has no tilt, so every sector starts from 4 deg. Read the change (+ = more downtilt), not the absolute value.\n\n");
                ArrayList<LayerConfig> suggestions = new ArrayList<>();
                Math.cos(Math.toRadians(grid.north));
                for (Map.Entry<String, List<CellReading>> entry : judged.entrySet()) {
                  String key = entry.getKey();
                  List<CellReading> sectorReadings = entry.getValue();
                  CellInfo2 sector = null;
                  // Looks up the tower with the judged key; if none carries it,
                  // NoSuchElementException ends the whole task.
                  for (CellInfo2 tower : towers) {
                    if (Objects.equals(tower.key, key)) {
                      sector = tower;
                      break;
                    }
                  }
                  if (sector == null) {
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                  }
                  // grid cells within 1.5 km of the sector
                  ArrayList<Integer> nearCells = new ArrayList<>();
                  int rows = grid.rows;
                  // Grid cells are indexed row-major as cols * row + col; with 40 columns, row 2
                  // and column 5 give index 85.
                  for (int row = 0; row < rows; row++) {
                    int cols = grid.cols;
                    for (int col = 0; col < cols; col++) {
                      // Rows count south from grid.north and columns east from grid.west, each
                      // sampled at the centre of its cell.
                      double cellLat = grid.north - (row + 0.5) * grid.latStep;
                      double originLon = grid.west;
                      double cellLon = (col + 0.5) * grid.lonStep + originLon;
                      if (CoverageModel.distanceMeters(cellLat, cellLon, sector.lat, sector.lon) <= 1500.0) {
                        nearCells.add(Integer.valueOf(grid.cols * row + col));
                      }
                    }
                  }
                  // A sector with fewer than 20 grid cells within 1.5 km gets no suggestion and is
                  // not counted in the "of N sectors" total.
                  if (nearCells.size() >= 20) {
                    int[] cellIndexes = new int[nearCells.size()];
                    Iterator iterator = nearCells.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                      cellIndexes[index] = ((Number) iterator.next()).intValue();
                      index++;
                    }
                    kotlin.Triple before = CellAnalysis2.scoreArea(baseline, cellIndexes);
                    double currentTilt = sector.tilt;
                    // Whole-degree tilts from 0 to 10. The current tilt is skipped in the loop.
                    int[] candidateTilts = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                    double bestTilt = currentTilt;
                    kotlin.Triple after = before;
                    double bestGain = 0.0;
                    // Each candidate recomputes the whole grid with only this sector's tilt
                    // changed. bestGain starts at 0, so only a strictly positive gain wins and
                    // ties keep the earlier tilt; if nothing helps, bestTilt stays the current
                    // tilt and after equals before.
                    for (int t = 0; t < candidateTilts.length; t++) {
                      double tilt = candidateTilts[t];
                      if (tilt != currentTilt) {
                        sector.tilt = tilt;
                        kotlin.Triple candidateScore = CellAnalysis2.scoreArea(CoverageModel.computeGrid(grid, towers), cellIndexes);
                        double gain = CellAnalysis2.score(candidateScore) - CellAnalysis2.score(before);
                        if (gain > bestGain) {
                          bestTilt = tilt;
                          after = candidateScore;
                          bestGain = gain;
                        }
                      }
                    }
                    // Restoring the tilt here keeps the next sector's search, which recomputes the
                    // grid from all towers, from seeing this sector's last candidate.
                    sector.tilt = currentTilt;
                    // strong samples far away hint at too little downtilt
                    int farStrong = 0;
                    // Counts readings beyond 1500 m at -100 dBm or better; a reading at exactly
                    // -100 dBm counts.
                    for (CellReading reading : sectorReadings) {
                      if (CoverageModel.distanceMeters(reading.lat, reading.lon, sector.lat, sector.lon) > 1500.0
                          && reading.rsrp >= -100) {
                        farStrong++;
                      }
                    }
                    // weak samples close by hint at too much downtilt
                    int nearWeak = 0;
                    // Counts readings closer than 600 m that are below -105 dBm; exactly -105 dBm
                    // does not count.
                    for (CellReading reading : sectorReadings) {
                      if (CoverageModel.distanceMeters(reading.lat, reading.lon, sector.lat, sector.lon) < 600.0
                          && reading.rsrp < -105) {
                        nearWeak++;
                      }
                    }
                    int total = sectorReadings.size();
                    // Every sector that reached the search is recorded here, improving or not; the
                    // filter comes next.
                    suggestions.add(new LayerConfig(sector, currentTilt, bestTilt, bestGain, before, after, farStrong,
                        nearWeak, total));
                  }
                }
                ArrayList<LayerConfig> improving = new ArrayList<>();
                for (LayerConfig suggestion : suggestions) {
                  // Only suggestions whose centerY is at least 1.0 are reported; the rest still
                  // count in the header total.
                  if (suggestion.centerY >= 1.0) {
                    improving.add(suggestion);
                  }
                }
                List ranked = kotlin.collections.CollectionsKt.sortedWith(improving, new SortComparator(19));
                // The header shows how many passed the filter against all searched sectors; at
                // most 12 are printed below.
                builder.append("SUGGESTED CHANGES (" + ranked.size() + " of " + suggestions.size()
                    + " sectors; score = coverage - 0.5 x pollution + 0.3 x C/I within 1.5 km)");
                builder.append("\n");
                if (ranked.isEmpty()) {
                  builder.append("  none: no tilt change improves the neighbourhood of the sectors you drove past.\n");
                }
                for (LayerConfig suggestion : (List<LayerConfig>) kotlin.collections.CollectionsKt.take(ranked, 12)) {
                  // The report reads the change as centerX minus zoom; for example 6 and 4 give
                  // +2, printed as "+2 deg (downtilt)", while -1 prints as "-1 deg (uptilt)".
                  int change = (int) (suggestion.centerX - suggestion.zoom);
                  builder.append("\n");
                  builder.append(suggestion.cell.label() + ": tilt " + (change > 0 ? "+" : "") + change + " deg  ("
                      + (change > 0 ? "downtilt" : "uptilt") + ")");
                  builder.append("\n");
                  // lowPalette is read as the before scores and highPalette as the after scores,
                  // each as the triple coverage, pollution, C/I.
                  String coverageBefore = CellAnalysis2.formatValue(((Number) suggestion.lowPalette.getFirst()).doubleValue());
                  String coverageAfter = CellAnalysis2.formatValue(((Number) suggestion.highPalette.getFirst()).doubleValue());
                  String pollutionBefore = CellAnalysis2.formatValue(((Number) suggestion.lowPalette.getSecond()).doubleValue());
                  String pollutionAfter = CellAnalysis2.formatValue(((Number) suggestion.highPalette.getSecond()).doubleValue());
                  String ciBefore = CellAnalysis2.formatValue(((Number) suggestion.lowPalette.getThird()).doubleValue());
                  String ciAfter = CellAnalysis2.formatValue(((Number) suggestion.highPalette.getThird()).doubleValue());
                  builder.append("   coverage >= -105: " + coverageBefore + "% -> " + coverageAfter + "%,  pollution "
                      + pollutionBefore + "% -> " + pollutionAfter + "%,  C/I " + ciBefore + " -> " + ciAfter + " dB");
                  builder.append("\n");
                  // The report reads rows, threshold and columns as the far-strong count, the
                  // total and the near-weak count.
                  int farStrong = suggestion.rows;
                  int total = suggestion.threshold;
                  int nearWeak = suggestion.columns;
                  builder.append("   measured: " + farStrong + " of " + total
                      + " samples at -100 dBm or better beyond 1.5 km; " + nearWeak + " weaker than -105 within 600 m");
                  builder.append("\n");
                  // A downtilt is backed by the drive when rows is above 0, an uptilt when columns
                  // is above 0; otherwise the line marks it as model only.
                  builder.append("   "
                      .concat(change > 0
                          ? suggestion.rows > 0
                              ? "supported by the measurements (it is heard strongly far away)"
                              : "model only: the drive shows no far-away leakage, treat with care"
                          : suggestion.columns > 0
                              ? "supported by the measurements (weak signal close to the site)"
                              : "model only: the drive shows no weak area near the site, treat with care"));
                  builder.append("\n");
                }
                builder.append("\nTo test a change: Sector simulator, select the sector, set the tilt, and look at the change map. Confirm with a drive after the real change (Before/after).\nLimits: all heights are 30 m and tilts start at 4 deg because the file has none; real antenna patterns and terrain differ. Only sectors with 15 or more measurements are judged.\n");
                result = builder.toString();
              }
            }
          }
        }
        return result;
      }
      default: {
        // Same parse as mode 0; a null report returns the default text.
        DriveTestReport report = CellAnalysis2.parseLog(recordingPath, this.towerPath);
        if (report != null) {
          List sites = this.sites;
          int savedBandFilter = CoverageModel.bandFilter;
          CoverageModel.bandFilter = 0;
          ArrayList<CellInfo2> towers;
          try {
            ArrayList<CellInfo2> built = CoverageModel.buildSamples(sites);
            towers = new ArrayList<>();
            for (CellInfo2 tower : built) {
              // Towers without a PCI are dropped before the emptiness check, so an empty list here
              // means the file has no PCIs. These are not copies. The searches below change only
              // copies made from group.cell.
              if (tower.channel != null) {
                towers.add(tower);
              }
            }
          } finally {
            CoverageModel.bandFilter = savedBandFilter;
          }
          // An empty list here means buildSamples produced no tower with a PCI.
          if (towers.isEmpty()) {
            result = "The tower file has no PCIs. Import towers with a pci column (or add \"PCI 287\" in the names).\n";
          } else {
            LinkedHashMap<Integer, List<CellInfo2>> towersByPci = new LinkedHashMap<>();
            for (CellInfo2 tower : towers) {
              Integer pci = tower.channel;
              List<CellInfo2> sameCode = towersByPci.get(pci);
              if (sameCode == null) {
                sameCode = new ArrayList<>();
                towersByPci.put(pci, sameCode);
              }
              sameCode.add(tower);
            }
            // The values are CellGroups filled by assignToNearestSite. HashMap order is
            // unspecified, so stats are collected in no fixed order before sorting.
            HashMap groups = new HashMap<>();
            ArrayList<CellReading> matches = new ArrayList<>();
            for (CellSnapshot2 snapshot : (List<CellSnapshot2>) report.readings) {
              Double lat = snapshot.lat;
              if (lat != null) {
                double latValue = lat;
                Double lon = snapshot.lon;
                if (lon != null) {
                  double lonValue = lon;
                  if (CellAnalysis2.isValidSignal(snapshot.rsrp)) {
                    // assignToNearestSite fills both the per-sector groups and the flat matches
                    // list that fitModel and the map use.
                    CellAnalysis2.assignToNearestSite(towersByPci, groups, matches, snapshot.pci, snapshot.earfcn,
                        snapshot.rsrp, latValue, lonValue);
                  }
                  for (kotlin.Triple neighbour : (List<kotlin.Triple>) snapshot.neighbours) {
                    // the serving cell is already counted above
                    if (((Number) neighbour.getFirst()).intValue() == snapshot.pci
                        && ((Number) neighbour.getSecond()).intValue() == snapshot.earfcn) {
                      continue;
                    }
                    CellAnalysis2.assignToNearestSite(towersByPci, groups, matches, ((Number) neighbour.getFirst()).intValue(),
                        ((Number) neighbour.getSecond()).intValue(), ((Number) neighbour.getThird()).intValue(), latValue, lonValue);
                  }
                }
              }
            }
            // At least 40 matched readings are needed; with 39 the report is only this message,
            // giving the count found.
            if (matches.size() < 40) {
              result = "Only " + matches.size()
                  + " measurements match PCIs of the tower file (need 40). Check that the PCIs in the file are the ones in this area, and that the recording has GPS and neighbour lists (BrabeVik v66+).";
            } else {
              boolean fitted = CoverageModel.fitModel(matches);
              StringBuilder builder = new StringBuilder();
              builder.append("MODEL CHECK  " + report.sessionId);
              builder.append("\n");
              // groups.size counts every sector with any matched reading, including those below
              // the 15-reading threshold.
              builder.append(matches.size() + " measurements on " + groups.size() + " sectors of the tower file");
              builder.append("\n");
              if (fitted) {
                // Nothing about the model is printed when the fit fails.
                builder.append("Fitted: n=" + CellAnalysis2.formatDecimal(CoverageModel.pathLossExponent) + ", reference "
                    + (int) CoverageModel.referenceFrequency + " MHz, error after fit "
                    + CellAnalysis2.formatDecimal(CoverageModel.rmsError) + " dB (rms)");
                builder.append("\n");
              }
              builder.append("Assumed for every sector: height 30 m, tilt 4 deg, beamwidth from the file.\n\n");
              ArrayList<SectorStats> stats = new ArrayList<>();
              for (CellGroup group : (Collection<CellGroup>) groups.values()) {
                ArrayList<CellReading> samples = group.samples;
                int size = samples.size();
                // Sectors with fewer than 15 readings produce no stats row and cannot become
                // suspects.
                if (size >= 15) {
                  // Each residual is RSRP minus pathLossAt; their mean is the bias, so residuals
                  // +3 and -5 give a bias of -1 dB.
                  ArrayList<Double> residuals = new ArrayList<>(samples.size());
                  for (CellReading reading : samples) {
                    double rsrp = reading.rsrp;
                    residuals.add(Double.valueOf(rsrp - CoverageModel.pathLossAt(group.cell, reading.lat, reading.lon)));
                  }
                  double bias = kotlin.collections.CollectionsKt.averageOfDouble(residuals);
                  // Pattern error of the declared entry; both searches measure gain as the drop
                  // from this value.
                  double error = CellAnalysis2.stdDev(group.cell, samples);
                  double bestAzimuth = group.cell.azimuth;
                  double azimuthGain = 0.0;
                  // try azimuths up to 45 deg either side of the declared one
                  if (!Double.isNaN(bestAzimuth) && size >= 25) {
                    CellInfo2 candidate = group.cell.copy();
                    for (int offset = -45; offset <= 45; offset += 5) {
                      if (offset != 0) {
                        // Wraps into 0 to 360: declared 20 with offset -45 gives -25 % 360 = -25,
                        // plus 360 is 335, and 335 % 360 stays 335.
                        candidate.azimuth = ((group.cell.azimuth + offset) % 360.0 + 360.0) % 360.0;
                        // One copy is reused and only its azimuth changes; bestAzimuth stays the
                        // declared value unless some offset lowers the error.
                        double gain = error - CellAnalysis2.stdDev(candidate, samples);
                        if (gain > azimuthGain) {
                          bestAzimuth = candidate.azimuth;
                          azimuthGain = gain;
                        }
                      }
                    }
                  }
                  CellInfo2 declared = group.cell;
                  double bestTilt = declared.tilt;
                  double tiltGain;
                  // Tilts 0 to 10 are tried only with at least 25 readings, skipping the declared
                  // tilt; below that the gain stays 0 and the tilt is never suggested.
                  if (size >= 25) {
                    CellInfo2 candidate = declared.copy();
                    tiltGain = 0.0;
                    for (int tiltStep = 0; tiltStep < 11; tiltStep++) {
                      double tilt = tiltStep;
                      if (tilt != group.cell.tilt) {
                        candidate.tilt = tilt;
                        double gain = error - CellAnalysis2.stdDev(candidate, samples);
                        if (gain > tiltGain) {
                          tiltGain = gain;
                          bestTilt = tilt;
                        }
                      }
                    }
                  } else {
                    tiltGain = 0.0;
                  }
                  CellInfo2 sector = group.cell;
                  double squareSum = 0.0;
                  for (CellReading reading : samples) {
                    double rsrp = reading.rsrp;
                    double residual = rsrp - CoverageModel.pathLossAt(sector, reading.lat, reading.lon);
                    squareSum += residual * residual;
                  }
                  // Root mean square of the residuals: residuals 3 and -4 give sqrt((9 + 16) / 2),
                  // about 3.5 dB.
                  double rms = Math.sqrt(squareSum / samples.size());
                  stats.add(new SectorStats(group, size, bias, rms, bestAzimuth, azimuthGain, bestTilt, tiltGain));
                }
              }
              String tail;
              if (stats.isEmpty()) {
                tail = "No sector has 15 or more measurements.";
              } else {
                int matching = 0;
                for (SectorStats sectorStats : stats) {
                  // A sector matches only when both hold, rms under 7 dB and absolute bias under 4
                  // dB.
                  if (sectorStats.rms < 7.0 && Math.abs(sectorStats.bias) < 4.0) {
                    matching++;
                  }
                }
                builder.append("Sectors checked: " + stats.size()
                    + ";  matching the model (rms < 7 dB, bias < 4 dB): " + matching);
                builder.append("\n\nSECTOR                        n   bias   rms\n");
                // At most 15 sector rows are printed, in the order given by RecordComparator(14).
                Iterator iterator = kotlin.collections.CollectionsKt.take(kotlin.collections.CollectionsKt.sortedWith(stats, new RecordComparator(14)), 15).iterator();
                while (iterator.hasNext()) {
                  SectorStats sectorStats = (SectorStats) iterator.next();
                  // Labels are cut to 26 characters; the bias is signed with one decimal, so -3.2
                  // prints as " -3.2".
                  builder.append(String.format(Locale.US, "%-26s %4d %+5.1f %5.1f",
                      kotlin.text.StringsKt.take(sectorStats.group.cell.label(), 26), sectorStats.count, sectorStats.bias,
                      sectorStats.rms));
                  builder.append("\n");
                }
                builder.append("bias = measured minus predicted (negative: weaker than the model says)\n\n");
                ArrayList<SectorStats> suspectCandidates = new ArrayList<>();
                for (SectorStats sectorStats : stats) {
                  // A sector is a suspect when either its azimuth gain or its tilt gain reaches
                  // 1.5 dB.
                  if (!(sectorStats.azimuthGain >= 1.5) && !(sectorStats.tiltGain >= 1.5)) {
                    continue;
                  }
                  suspectCandidates.add(sectorStats);
                }
                List suspects = kotlin.collections.CollectionsKt.sortedWith(suspectCandidates, new RecordComparator(15));
                builder.append("SUSPECT ENTRIES IN THE TOWER FILE\n");
                if (suspects.isEmpty()) {
                  builder.append("  none: azimuths and the assumed tilt explain the measurements well.\n");
                }
                // At most 10 suspects are listed, each showing only the lines whose gain reaches
                // 1.5 dB.
                for (SectorStats sectorStats : (List<SectorStats>) kotlin.collections.CollectionsKt.take(suspects, 10)) {
                  builder.append("  " + sectorStats.group.cell.label());
                  builder.append("\n");
                  double azimuthGain = sectorStats.azimuthGain;
                  if (azimuthGain >= 1.5) {
                    int declaredAzimuth = (int) sectorStats.group.cell.azimuth;
                    int suggestedAzimuth = (int) sectorStats.bestAzimuth;
                    String gainText = CellAnalysis2.formatDecimal(azimuthGain);
                    builder.append("     azimuth " + declaredAzimuth + " -> about " + suggestedAzimuth
                        + "  (pattern error -" + gainText + " dB)");
                    builder.append("\n");
                  }
                  double tiltGain = sectorStats.tiltGain;
                  if (tiltGain >= 1.5) {
                    // The text always starts from 4, the tilt assumed for every sector in the
                    // header line above.
                    builder.append("     tilt 4 -> about " + (int) sectorStats.bestTilt + " deg  (pattern error -"
                        + CellAnalysis2.formatDecimal(tiltGain) + " dB)");
                    builder.append("\n");
                  }
                }
                // matches holds at least 40 readings here, so first exists; its latitude and
                // longitude anchor every square and its cosine scales all longitudes.
                CellReading origin = (CellReading) kotlin.collections.CollectionsKt.first(matches);
                double cos = Math.cos(Math.toRadians(origin.lat));
                // 50 m squares, keyed by row in the high and column in the low 32 bits
                HashMap<Long, double[]> squares = new HashMap<>();
                for (CellReading reading : matches) {
                  // Row goes in the high 32 bits and column, masked, in the low 32: row -1 and
                  // column 3 pack to 0xFFFFFFFF00000003, and the decode below gets back -1 and 3.
                  Long key = (long) Math.floor((reading.lat - origin.lat) * 111320.0 / 50.0) << 32
                      | (long) Math.floor((reading.lon - origin.lon) * 111320.0 * cos / 50.0) & 0xffffffffL;
                  double[] sums = squares.get(key);
                  if (sums == null) {
                    sums = new double[2];
                    squares.put(key, sums);
                  }
                  double sum = sums[0];
                  double rsrp = reading.rsrp;
                  // sums[0] accumulates residuals against the reading's own cell and sums[1]
                  // counts readings, so their ratio is the square's mean residual.
                  sums[0] = rsrp - CoverageModel.pathLossAt(reading.cell, reading.lat, reading.lon) + sum;
                  sums[1] += 1.0;
                }
                // Degrees of longitude per 50 m at the origin's latitude; with a cosine of 0.5
                // this is 50 / 55660, about 0.000898.
                double lonStep = 50.0 / (cos * 111320.0);
                ArrayList<Map.Entry<Long, double[]>> filled = new ArrayList<>();
                for (Map.Entry<Long, double[]> entry : squares.entrySet()) {
                  // Squares with a single reading are left off the map.
                  if (entry.getValue()[1] >= 2.0) {
                    filled.add(entry);
                  }
                }
                ArrayList<Metric2> cells = new ArrayList<>(filled.size());
                for (Map.Entry<Long, double[]> entry : filled) {
                  Long key = entry.getKey();
                  double[] value = entry.getValue();
                  // Mean residual per square: at -6 dB or below it is red, at +6 dB or above
                  // green, otherwise a fainter grey.
                  double difference = value[0] / value[1];
                  int color = difference <= -6.0 ? Color.argb(160, 230, 60, 70)
                      : difference >= 6.0 ? Color.argb(160, 30, 200, 120)
                      : Color.argb(50, 150, 150, 150);
                  double originLat = origin.lat;
                  // The shift takes the row from the high 32 bits; 0.0004491555874955084 equals 50
                  // / 111320, the latitude height of one square, and +0.5 places the point at its
                  // centre.
                  double centerLat = ((int) (key >> 32) + 0.5) * 0.0004491555874955084 + originLat;
                  double originLon = origin.lon;
                  // Casting the masked low bits to int brings back negative columns, so 0xFFFFFFFE
                  // decodes to -2.
                  double centerLon = ((int) (key & 0xffffffffL) + 0.5) * lonStep + originLon;
                  String label = difference <= -6.0 ? "-" : difference >= 6.0 ? "+" : "";
                  String info = "50 m square, " + (int) value[1]
                      + " samples\nmeasured minus model: " + String.format(Locale.US, "%+.1f", difference) + " dB\n"
                      + (difference <= -6.0
                          ? "Measured is much weaker than the model: obstruction, wrong tilt/azimuth, or the sector is not where the file says."
                          : difference >= 6.0 ? "Measured is much stronger than the model."
                          : "Close to the model.");
                  cells.add(new Metric2(centerLat, centerLon, 0.0004491555874955084, lonStep, color, label, info));
                }
                // Replaces the shared overlay state: the squares become the rectangles, sites and
                // legend are emptied, then the legend is set and loaded marks the overlay ready.
                OverlayData.rects = cells;
                OverlayData.legend = OverlayData.sites = kotlin.collections.CollectionsKt.emptyList();
                kotlin.Pair[] legend = new kotlin.Pair[3];
                Integer red = Color.argb(255, 230, 60, 70);
                legend[0] = new kotlin.Pair(red, "-  6 dB or more below the model");
                Integer green = Color.argb(255, 30, 200, 120);
                legend[1] = new kotlin.Pair(green, "+  6 dB or more above the model");
                Integer grey = Color.argb(255, 150, 150, 150);
                legend[2] = new kotlin.Pair(grey, "close to the model");
                OverlayData.legend = kotlin.collections.CollectionsKt.listOf(legend);
                OverlayData.loaded = true;
                OverlayData.summary = "Model check";
                tail = "\nMap: red = measured 6 dB or more below the model (obstruction, wrong tilt, or a sector that is not where the file says); green = 6 dB or more above.\nAbsolute values are approximate: it is the pattern per sector that matters.\n";
              }
              // Appended in both cases, so a check without any judged sector still ends with its
              // one-line reason.
              builder.append(tail);
              result = builder.toString();
            }
          }
        }
        return result;
      }
    }
  }
}
