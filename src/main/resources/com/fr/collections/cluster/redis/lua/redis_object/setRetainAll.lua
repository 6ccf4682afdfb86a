-- KEYS[1] the set; ARGV[1] a temporary key name, not needed here; ARGV[2..] the members to keep.
-- Removes every other member; 1 when the set changed, else 0.
local keep = {}
for i = 2, #ARGV do
    keep[ARGV[i]] = true
end
local changed = 0
for _, member in ipairs(redis.call('smembers', KEYS[1])) do
    if not keep[member] then
        redis.call('srem', KEYS[1], member)
        changed = 1
    end
end
return changed
