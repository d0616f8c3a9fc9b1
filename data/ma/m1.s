# Map script of m1, chained from /start.s by "6/m1.s" (a loaded game replays it).
# Loading screen, map and tileset, start cell, enemy kinds for random battles (types 4 and 5).
HVillage
3/m1.map,/t.i
03,3
e2,4,5
# Liu (type 1) must be spawned right after the hero: once she joins, the follower code moves
# actorList entries 1 .. party size-1. With R1 = 2 she is in the party already (enterLevel adds her).
9R1=2,party
<1,d_l,9,3,false,false,/liu.s
party:
9R1=0,npc
ftrue,60,1
npc:
# Hongye (type 2) must come next, so that the leader switch (key 8) rotates actorList 0 .. 2,
# the three heroes. With R2 = 2 she is in the party already.
9R2=2,party2
<2,d_l,10,12,false,false,/hongye.s
party2:
<3,d_r,3,10,false,false,/elder.s
I
9say>0,done
4Find the elder to the south.,2000,false
done:
