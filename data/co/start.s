# New game (loadGame(false)): first quest step, unlock the three special modes (key #), open
# the scene archive and chain to the map script. Leader switching (key 8) is unlocked by
# /liu.s or /hongye.s, whichever joins second.
r0
50,true
51,true
52,true
M/ma.pak
6/m1.s
