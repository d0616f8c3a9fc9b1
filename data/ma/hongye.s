# Hongye (type 2), spawned by /m1.s. Talking to her makes her join the party (R2 = 2). If Liu is
# in the party already, the three heroes are complete: leader switching (key 8) is unlocked. Once
# she is in the party (R2 = 2), talking to her shows her line only.
1Hongye,I am Hongye. I will fight beside you.,0
9R2=2,done
d2,true
9R1!2,alone
54,true
alone:
4Hongye joined the party.,1500,false
done:
