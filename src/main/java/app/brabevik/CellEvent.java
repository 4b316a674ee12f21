package app.brabevik;

// 셀 이벤트의 종류
public enum CellEvent { HANDOVER, PINGPONG, WEAK, OUTAGE, RECOVERED, WRONGCELL }
