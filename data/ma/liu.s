# Liu (type 1), spawned by /m1.s. Talking to her makes her join (R1 = 2), sets the next quest
# step and turns random battles on (after 60 steps, then 1 in 70 per step). If Hongye is in the
# party already, the three heroes are complete: leader switching (key 8) is unlocked. Once she is in
# the party (R1 = 2), talking to her shows her line only.
1Liu,I am Liu. Let me travel with you.,0
9R1=2,done
d1,true
9R2!2,alone
54,true
alone:
r2
ftrue,60,1
4Liu joined the party.,1500,false
done:
