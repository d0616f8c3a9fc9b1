# Run after the story unlock is bought on screen 127 (loaded from the scene archive).
4The seal breaks. The story goes on.,2000,false
r4
