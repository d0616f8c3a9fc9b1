# Hongye (type 2), spawned by /m1.s. Talking to her makes her join the party (R2 = 2).
1Hongye,I am Hongye. I will fight beside you.,0
d2,true
4Hongye joined the party.,1500,false
