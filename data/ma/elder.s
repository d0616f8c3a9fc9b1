# The elder (type 3), spawned by /m1.s. First talk: dialogue, quest step, gold, two skills for Yue.
# Later talks: the scripted SMS heal offer (screen 122).
9say>0,again
1Elder,Welcome Yue. Bandits roam east of the wall. Liu waits to the east: go together.,0
8say=1
r1
@100
N0,0,true
N0,9,false
;
again:
1Elder,Hurt? I can heal your party for a small fee.,0
|0
