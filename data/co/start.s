# New game (loadGame(false)): first quest step, unlock the three special modes (key #) and
# leader switching (key 8), open the scene archive and chain to the map script.
r0
50,true
51,true
52,true
54,true
M/ma.pak
6/m1.s
